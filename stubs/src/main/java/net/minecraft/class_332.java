package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in for the game's draw context: it keeps what one frame drew, in order, so the window can
 * paint it and a test can read it. Text is taken as 6 pixels a character wide.
 */
public class class_332 {
    /** One drawn thing: a fill (x1, y1, x2, y2), a text at x1, y1, or a texture over x1..x2, y1..y2. */
    public record Op(String kind, int x1, int y1, int x2, int y2, int color, String text, class_2960 texture) {
    }

    public final List<Op> ops = new ArrayList<>();

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        ops.add(new Op("fill", x1, y1, x2, y2, color, null, null));
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_25300(renderer, text.toString(), centerX, y, color);
    }

    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        method_25303(renderer, text, centerX - 3 * text.length(), y, color);
    }

    public int method_25303(class_327 renderer, String text, int x, int y, int color) {
        ops.add(new Op("text", x, y, x + 6 * text.length(), y + 8, color, text, null));
        return x + 6 * text.length();
    }

    public void method_25290(Function<class_2960, class_1921> layer, class_2960 id, int x, int y, float u, float v,
                             int width, int height, int textureWidth, int textureHeight) {
        ops.add(new Op("texture", x, y, x + width, y + height, 0, null, layer.apply(id).texture()));
    }

    public List<String> texts() {
        return ops.stream().filter(op -> op.text() != null).map(Op::text).toList();
    }
}
