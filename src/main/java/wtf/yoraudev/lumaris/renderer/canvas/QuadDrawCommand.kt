/*
 * Describes one filled rectangle by its corner at (x, y), its width and height, and its color.
 */
package wtf.yoraudev.lumaris.renderer.canvas

internal data class QuadDrawCommand(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val color: RgbaColor,
) : CanvasDrawCommand
