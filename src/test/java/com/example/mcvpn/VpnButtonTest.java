package com.example.mcvpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mcvpn.gui.VpnButton;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_2561;
import net.minecraft.class_332;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Checks VpnButton alone: which clicks run its action, and that it fills its box red or green from
 * McVPN's state before drawing its message.
 */
class VpnButtonTest {
    private final AtomicInteger presses = new AtomicInteger();
    /**
     * The button spans 10 to 29 on both axes, so (15, 15) is inside and (35, 15) is past its right
     * edge.
     */
    private final VpnButton button = new VpnButton(10, 10, 20, 20, class_2561.method_43470("V"), b -> presses.incrementAndGet());

    @BeforeAll
    static void startGame() throws Exception {
        new Game();
    }

    @Test
    void onlyALeftClickInsideAnActiveButtonRunsItsAction() {
        assertTrue(button.method_25402(15, 15, 0));
        assertEquals(1, presses.get());
        assertFalse(button.method_25402(15, 15, 1));
        assertFalse(button.method_25402(35, 15, 0));
        button.field_22763 = false;
        assertFalse(button.method_25402(15, 15, 0));
        assertEquals(1, presses.get());
    }

    @Test
    void isDrawnRedWhileTheVpnIsOffAndGreenWhileOn() {
        // As ARGB, 0xFFFF0000 is opaque red and 0xFF00FF00 opaque green.
        assertEquals(0xFFFF0000, background());
        McVPN.setVpnEnabled(true);
        assertEquals(0xFF00FF00, background());
        McVPN.setVpnEnabled(false);
    }

    private int background() {
        class_332 context = new class_332();
        button.method_25394(context, 0, 0, 0f);
        // The first op must be the background fill, from x 10 down to y 10 + 20 = 30, and the
        // first text the message "V".
        class_332.Op fill = context.ops.get(0);
        assertEquals(10, fill.x1());
        assertEquals(30, fill.y2());
        assertEquals("V", context.texts().get(0));
        return fill.color();
    }
}
