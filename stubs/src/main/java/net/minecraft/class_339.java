/*
 * Handles no clicks itself, unlike the game's widget: a subclass gets them only by overriding
 * method_25402.
 */
package net.minecraft;

/** Stand-in for the game's clickable widget: a box with a message, active and visible flags. */
public abstract class class_339 implements class_364 {
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    protected int field_22758;
    protected int field_22759;
    private final int x;
    private final int y;
    private class_2561 message;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public boolean method_25405(double mouseX, double mouseY) {
        return field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    public void method_25354(class_1144 soundManager) {
        soundManager.play("ui.button.click");
    }

    public void method_25348(double mouseX, double mouseY) {
    }

    /**
     * Draws even while not visible; the game's widget skips drawing when hidden.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_48579(context, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    protected abstract void method_47399(class_6382 builder);

    protected void method_37021(class_6382 builder) {
        builder.parts.add(message.toString());
    }

    @Override
    public String narrationAt(double mouseX, double mouseY) {
        if (!method_25405(mouseX, mouseY)) return null;
        class_6382 builder = new class_6382();
        method_47399(builder);
        return String.join(" ", builder.parts);
    }
}
