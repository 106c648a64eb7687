/*
 * Provides a small square button widget that runs a supplied PressAction on a left click and draws
 * its own colored face. method_25402 accepts only button 0, and only when both inherited flags
 * field_22763 and field_22764 are true and method_25405 accepts the coordinates; it then calls
 * method_25354 and method_25348, and method_25348 runs the callback with this button. Rendering
 * re-reads McVPN.isVpnEnabled every frame, so the face turns green or red after a toggle without
 * rebuilding the widget. The message is drawn centered, with a top offset of (field_22759 - 8) /
 * 2, so a height of 20 gives 6.
 */
package com.example.mcvpn.gui;

import com.example.mcvpn.McVPN;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

public class VpnButton extends class_339 {

    /**
     * The handler receives the widget that fired it, so a single lambda does not need its own
     * reference to the button.
     */
    public interface PressAction {
        void onPress(VpnButton button);
    }

    /**
     * Set once in the constructor and called on every accepted click; a null value here would
     * throw on the first press.
     */
    private final PressAction onPress;

    public VpnButton(int x, int y, int width, int height, class_2561 message, PressAction onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Any other mouse button, or a click failing either flag or method_25405, returns false to
        // report the event as not handled.
        if (this.field_22763 && this.field_22764 && button == 0 && this.method_25405(mouseX, mouseY)) {
            McVPN.LOGGER.info("VpnButton mouseClicked at {}, {}. Button: {}", mouseX, mouseY, button);
            // Runs before the callback, so it still happens if the callback later throws.
            this.method_25354(class_310.method_1551().method_1483());
            method_25348(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        McVPN.LOGGER.info("VpnButton onClick triggered.");
        this.onPress.onPress(this);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        // Passes the builder unchanged to method_37021 and adds nothing of its own.
        this.method_37021(builder);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // When field_22764 is false nothing is drawn, not even the border.
        if (this.field_22764) {
            // Draw button background
            int color = McVPN.isVpnEnabled() ? 0xFF00FF00 : 0xFFFF0000; // Green if enabled, Red if disabled
            // Fills from (method_46426, method_46427) out to those values plus field_22758 and
            // field_22759.
            context.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, color);
            
            // Draw border
            int borderColor = 0xFFFFFFFF; // White border
            // Four one-pixel strips for the top, bottom, left and right edges, which overlap at
            // the corners; they are drawn after the fill so they sit on top of it.
            context.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + 1, borderColor);
            context.method_25294(method_46426(), method_46427() + field_22759 - 1, method_46426() + field_22758, method_46427() + field_22759, borderColor);
            context.method_25294(method_46426(), method_46427(), method_46426() + 1, method_46427() + field_22759, borderColor);
            context.method_25294(method_46426() + field_22758 - 1, method_46427(), method_46426() + field_22758, method_46427() + field_22759, borderColor);

            // Draw the "V" text (or whatever the message is)
            context.method_27534(class_310.method_1551().field_1772, 
                this.method_25369(), method_46426() + field_22758 / 2, method_46427() + (field_22759 - 8) / 2, 0xFFFFFFFF);
        }
    }
}
