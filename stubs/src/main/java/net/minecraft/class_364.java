package net.minecraft;

/** Stand-in for a screen child: mouse, wheel and drawing, each doing nothing unless overridden. */
public interface class_364 {
    default boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    default void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /** What the element under the mouse narrates, or null. */
    default String narrationAt(double mouseX, double mouseY) {
        return null;
    }
}
