// Stand-in for the game's client player; not part of the mod jar.
package net.minecraft;

public class class_746 {
}
