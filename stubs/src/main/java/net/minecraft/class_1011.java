package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/** Stand-in for the game's image: a decoded PNG. */
public class class_1011 implements AutoCloseable {
    public final BufferedImage pixels;

    private class_1011(BufferedImage pixels) {
        this.pixels = pixels;
    }

    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("not a readable image");
        return new class_1011(image);
    }

    public int method_4307() {
        return pixels.getWidth();
    }

    public int method_4323() {
        return pixels.getHeight();
    }

    /** The game frees the image's native memory here; this stand-in's pixels are left to the garbage collector. */
    @Override
    public void close() {
    }
}
