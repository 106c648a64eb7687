package net.minecraft;

/** Stand-in for the game's sound manager: there is no audio device, so a played sound is logged. */
public class class_1144 {
    public void play(String sound) {
        System.out.println("[Sound] " + sound);
    }
}
