package net.minecraft;

/** Stand-in for the game's text renderer; the window draws text with a Swing font. */
public class class_327 {
}
