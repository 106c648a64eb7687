package net.minecraft;

import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.api.ClientModInitializer;
import stubs.loader.LoaderAgent;

/**
 * Stand-in for the game's client. Creating it calls the mods' client entrypoints and shows the
 * title screen. The thread that calls {@link #runTasks()} and {@link #frame(int, int)} is the
 * client thread: tasks handed to {@link #execute(Runnable)} run there, and so does all input.
 */
public class class_310 {
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;
    private static class_310 instance;

    public final class_327 field_1772 = new class_327();
    private final class_1144 soundManager = new class_1144();
    private final class_1060 textureManager = new class_1060();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public volatile boolean shiftDown;
    public volatile class_437 field_1755;
    private String narrated;

    public class_310() throws ReflectiveOperationException {
        instance = this;
        for (String entrypoint : LoaderAgent.clientEntrypoints()) {
            ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        method_1507(new class_442());
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void method_1507(class_437 next) {
        next.field_22787 = this;
        next.field_22789 = WIDTH;
        next.field_22790 = HEIGHT;
        next.field_22793 = field_1772;
        next.children.clear();
        field_1755 = next;
        next.method_25426();
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    /** Draws one frame of the current screen; the narrator speaks when the hovered element changes. */
    public class_332 frame(int mouseX, int mouseY) {
        String narration = field_1755.narrationAt(mouseX, mouseY);
        if (narration != null && !Objects.equals(narration, narrated)) System.out.println("[Narrator] " + narration);
        narrated = narration;
        class_332 context = new class_332();
        field_1755.method_25394(context, mouseX, mouseY, 0f);
        return context;
    }

    public void mouseClicked(double mouseX, double mouseY, int button) {
        field_1755.method_25402(mouseX, mouseY, button);
    }

    public void mouseScrolled(double mouseX, double mouseY, double amount) {
        field_1755.method_25401(mouseX, mouseY, 0, amount);
    }

    public void keyPressed(int keyCode) {
        field_1755.method_25404(keyCode, 0, 0);
    }
}
