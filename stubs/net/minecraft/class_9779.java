// Stand-in for the game's RenderTickCounter, which the mod only hands through; not part of the mod jar.
package net.minecraft;

public class class_9779 {
}
