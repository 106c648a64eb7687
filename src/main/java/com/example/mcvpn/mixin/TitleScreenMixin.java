/*
 * Adds a 20x20 VpnButton labeled "V" to class_442 by injecting at the end of its method_25426. A
 * press with method_25442 true flips McVPN's enabled flag. Any other press builds a VpnListScreen
 * from this screen and passes it to method_1507. If that throws an Exception, it retries once
 * through client.execute, and an outer catch logs any Throwable so nothing escapes the press
 * handler.
 */
package com.example.mcvpn.mixin;

import com.example.mcvpn.McVPN;
import com.example.mcvpn.gui.VpnButton;
import com.example.mcvpn.gui.VpnListScreen;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_442.class)
public abstract class TitleScreenMixin extends class_437 {
    /**
     * Required only so the class compiles against class_437's constructor that takes a class_2561.
     */
    protected TitleScreenMixin(class_2561 title) {
        super(title);
    }

    /**
     * TAIL runs after the target method's own body, so the button is added after the screen's
     * existing widgets.
     */
    @Inject(method = "method_25426", at = @At("TAIL"))
    private void addVpnButton(CallbackInfo ci) {
        // For example, a field_22790 of 240 gives 240 / 4 + 72 = 132.
        int y = this.field_22790 / 4 + 48 + 24;
        // With a field_22789 of 320, x = 160 - 124 = 36, so the 20-pixel button ends 104 pixels
        // left of center.
        this.method_37063(new VpnButton(this.field_22789 / 2 - 124, y, 20, 20, class_2561.method_43470("V"), button -> {
            try {
                // method_25442 is read at press time, not when the button is built.
                McVPN.LOGGER.info("VpnButton pressed. Shift down: {}", method_25442());
                if (method_25442()) {
                    McVPN.setVpnEnabled(!McVPN.isVpnEnabled());
                    McVPN.LOGGER.info("VPN toggled: {}", McVPN.isVpnEnabled());
                } else {
                    McVPN.LOGGER.info("Attempting to open VpnListScreen...");
                    class_310 client = class_310.method_1551();
                    if (client == null) {
                        McVPN.LOGGER.error("Client is null in TitleScreenMixin!");
                        return;
                    }
                    
                    try {
                        // At runtime this is the class_442 instance itself.
                        VpnListScreen screen = new VpnListScreen(this);
                        McVPN.LOGGER.info("Created VpnListScreen instance: {}", screen);
                        client.method_1507(screen);
                        McVPN.LOGGER.info("setScreen(VpnListScreen) called directly.");
                    } catch (Exception e) {
                        McVPN.LOGGER.error("Failed to set screen directly, trying via client.execute", e);
                        // The retry builds a new VpnListScreen, because the first failure may have
                        // come from the constructor.
                        client.execute(() -> {
                            try {
                                client.method_1507(new VpnListScreen(this));
                                McVPN.LOGGER.info("setScreen called via client.execute.");
                            } catch (Exception ex) {
                                McVPN.LOGGER.error("Failed to set screen even via client.execute", ex);
                            }
                        });
                    }
                }
            } catch (Throwable t) {
                // Catches Throwable, not just Exception, so errors from the toggle or the logging
                // are logged here as well.
                McVPN.LOGGER.error("CRITICAL ERROR in VpnButton onPress", t);
            }
        }));
    }
}
