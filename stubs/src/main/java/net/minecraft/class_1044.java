package net.minecraft;

/** Stand-in for the game's texture base class. */
public abstract class class_1044 {
}
