/*
 * Builds one client for all tests while capturing everything printed, draws a first frame with the
 * mouse on the V button, then checks the load message, the button's place and narration, and plain
 * and shift clicks.
 */
package com.example.mcvpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mcvpn.gui.VpnButton;
import com.example.mcvpn.gui.VpnListScreen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.class_437;
import net.minecraft.class_442;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 1 to 4 and 12: the mod loads, and the title screen's "V" button through the real mixin. */
class TitleScreenTest {
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static Game game;

    @BeforeAll
    static void startGame() throws Exception {
        // Both streams go to one capture, as the tests search only the text; the originals come
        // back in finally even if startup throws.
        PrintStream err = System.err;
        PrintStream out = System.out;
        PrintStream captured = new PrintStream(OUTPUT, true);
        System.setErr(captured);
        System.setOut(captured);
        try {
            game = new Game();
            game.client.frame(99, 142);
        } finally {
            System.setErr(err);
            System.setOut(out);
        }
    }

    @Test
    void creatingTheClientCallsTheModEntrypoint() {
        assertTrue(OUTPUT.toString().contains("McVPN loaded"), OUTPUT.toString());
    }

    @Test
    void titleScreenInitAddsTheVButtonThatNarratesItsMessage() {
        class_437 title = game.client.field_1755;
        assertInstanceOf(class_442.class, title);
        VpnButton button = (VpnButton) title.children().get(0);
        // 427 / 2 - 124 = 89 and 240 / 4 + 72 = 132, so the clicks at (99, 142) land 10 pixels in
        // from the button's top-left corner.
        assertEquals(427 / 2 - 124, button.method_46426());
        assertEquals(240 / 4 + 72, button.method_46427());
        assertTrue(OUTPUT.toString().contains("[Narrator] V"));
    }

    @Test
    void clickOpensTheListAndEscGoesBack() {
        class_437 title = game.client.field_1755;
        game.click(99, 142, false);
        assertInstanceOf(VpnListScreen.class, game.client.field_1755);
        assertTrue(game.client.frame(0, 0).texts().contains("VPN List"));
        game.client.keyPressed(256);
        assertSame(title, game.client.field_1755);
        // A single child shows the returned title screen still holds one V button, not two.
        assertEquals(1, title.children().size());
    }

    @Test
    void shiftClickTogglesTheVpnAndOpensNothing() {
        class_437 title = game.client.field_1755;
        game.click(99, 142, true);
        assertTrue(McVPN.isVpnEnabled());
        // The second shift-click turns it off again, leaving McVPN's static state off for later
        // tests.
        game.click(99, 142, true);
        assertEquals(false, McVPN.isVpnEnabled());
        assertSame(title, game.client.field_1755);
    }
}
