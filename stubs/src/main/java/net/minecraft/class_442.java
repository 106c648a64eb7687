package net.minecraft;

/** Stand-in for the game's title screen: a plain title text; its init adds nothing of its own. */
public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Title Screen (stand-in game)"));
    }

    @Override
    protected void method_25426() {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 4, 0xFFFFFFFF);
    }
}
