/*
 * Describes a string to draw at (x, y) with a color, a scale and an optional shadow.
 */
package wtf.yoraudev.lumaris.renderer.canvas

internal data class TextDrawCommand(
    val text: String,
    val x: Float,
    val y: Float,
    val color: RgbaColor,
    val scale: Float,
    val shadow: Boolean,
) : CanvasDrawCommand
