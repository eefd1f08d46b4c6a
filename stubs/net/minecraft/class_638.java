// Stand-in for the game's client world; not part of the mod jar.
package net.minecraft;

public class class_638 {
}
