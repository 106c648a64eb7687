/*
 * Hands clicks, wheel and narration to the first child that takes them; shift comes from the
 * client's flag, not the keyboard as in the game.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game's screen: a title, a size and the children it draws and sends input to. */
public abstract class class_437 implements class_364 {
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    protected final class_2561 field_22785;
    final List<class_364> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    protected void method_25426() {
    }

    protected <T extends class_364> T method_37063(T child) {
        children.add(child);
        return child;
    }

    public List<class_364> children() {
        return List.copyOf(children);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_364 child : children()) child.method_25394(context, mouseX, mouseY, delta);
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xFF101820);
    }

    public void method_25419() {
        field_22787.method_1507(new class_442());
    }

    /**
     * Ignores Escape; the game's screen closes on it.
     */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public static boolean method_25442() {
        return class_310.method_1551().shiftDown;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : children()) {
            if (child.method_25402(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        for (class_364 child : children()) {
            if (child.method_25401(mouseX, mouseY, horizontal, vertical)) return true;
        }
        return false;
    }

    @Override
    public String narrationAt(double mouseX, double mouseY) {
        for (class_364 child : children()) {
            String narration = child.narrationAt(mouseX, mouseY);
            if (narration != null) return narration;
        }
        return null;
    }
}
