package net.minecraft;

/** Stand-in for the game's render layer: names the texture a GUI draw uses. */
public record class_1921(class_2960 texture) {
    public static class_1921 method_62277(class_2960 texture) {
        return new class_1921(texture);
    }
}
