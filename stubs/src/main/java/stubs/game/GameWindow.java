/*
 * Runs the client loop on the main thread, sleeping 16 ms between frames; clicks, wheel and keys
 * are queued as client tasks, mouse motion is stored for the next frame, and each frame's ops are
 * painted at scale 2.
 */
package stubs.game;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import net.minecraft.class_1043;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Stand-in for the game's window and loop: an 854x480 Swing window at GUI scale 2. The main thread
 * is the client thread: it runs the client's tasks and input and draws each frame, which Swing
 * then paints.
 */
public final class GameWindow extends JPanel {
    private static final int SCALE = 2;
    private final class_310 client;
    private volatile class_332 frame = new class_332();
    private volatile int mouseX;
    private volatile int mouseY;

    private GameWindow(class_310 client) {
        this.client = client;
        setPreferredSize(new Dimension(class_310.WIDTH * SCALE, class_310.HEIGHT * SCALE));
        setFocusable(true);
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int button = SwingUtilities.isLeftMouseButton(e) ? 0 : SwingUtilities.isRightMouseButton(e) ? 1 : 2;
                boolean shift = e.isShiftDown();
                client.execute(() -> {
                    client.shiftDown = shift;
                    client.mouseClicked(e.getX() / (double) SCALE, e.getY() / (double) SCALE, button);
                });
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                mouseX = e.getX() / SCALE;
                mouseY = e.getY() / SCALE;
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                double amount = -e.getPreciseWheelRotation();
                client.execute(() -> client.mouseScrolled(e.getX() / (double) SCALE, e.getY() / (double) SCALE, amount));
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addMouseWheelListener(mouse);
        // Only Shift and Escape are forwarded; the game passes every key to the screen.
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_SHIFT) client.execute(() -> client.shiftDown = true);
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) client.execute(() -> client.keyPressed(256));
            }

            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_SHIFT) client.execute(() -> client.shiftDown = false);
            }
        });
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
        for (class_332.Op op : frame.ops) {
            g.setColor(new Color(op.color(), true));
            int x = op.x1() * SCALE;
            int y = op.y1() * SCALE;
            switch (op.kind()) {
                case "fill" -> g.fillRect(x, y, (op.x2() - op.x1()) * SCALE, (op.y2() - op.y1()) * SCALE);
                case "text" -> g.drawString(op.text(), x, y + g.getFontMetrics().getAscent());
                default -> {
                    if (client.method_1531().get(op.texture()) instanceof class_1043 texture) {
                        g.drawImage(texture.image.pixels, x, y, (op.x2() - op.x1()) * SCALE, (op.y2() - op.y1()) * SCALE, null);
                    }
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        class_310 client = new class_310();
        GameWindow panel = new GameWindow(client);
        JFrame window = new JFrame("McVPN (stand-in game)");
        SwingUtilities.invokeAndWait(() -> {
            window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            window.add(panel);
            window.pack();
            window.setResizable(false);
            window.setVisible(true);
            panel.requestFocusInWindow();
        });
        while (true) {
            client.runTasks();
            panel.frame = client.frame(panel.mouseX, panel.mouseY);
            panel.repaint();
            Thread.sleep(16);
        }
    }
}
