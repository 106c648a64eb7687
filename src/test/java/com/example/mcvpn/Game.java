package com.example.mcvpn;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;
import net.minecraft.class_4280;

/** Drives the stand-in game as its window does, with the test's thread as the client thread. */
final class Game {
    final class_310 client;

    Game() throws ReflectiveOperationException {
        client = new class_310();
    }

    void runUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            client.runTasks();
            Thread.sleep(20);
        }
    }

    void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        runUntil(() -> System.currentTimeMillis() > end);
    }

    void click(double x, double y, boolean shift) {
        client.shiftDown = shift;
        client.mouseClicked(x, y, 0);
        client.shiftDown = false;
    }

    /** What each row of the current screen's list narrates, in order. */
    List<String> rows() {
        return client.field_1755.children().stream().filter(child -> child instanceof class_4280<?>)
                .flatMap(list -> ((class_4280<?>) list).rows().stream())
                .map(row -> row.method_37006().toString()).toList();
    }
}
