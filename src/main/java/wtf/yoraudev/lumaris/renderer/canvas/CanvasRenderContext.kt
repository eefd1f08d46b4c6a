/*
 * Gives layers and events a per-frame drawing surface: quad and text calls check their input and
 * append commands to the shared buffer instead of drawing immediately. Measurement calls delegate
 * to the font manager. The Int overloads convert packed ARGB colours and forward to the RgbaColor
 * versions, so validation happens in one place.
 */
package wtf.yoraudev.lumaris.renderer.canvas

import net.minecraft.class_332
import net.minecraft.class_9779

import wtf.yoraudev.lumaris.manager.FontManager

class CanvasRenderContext internal constructor(
    val drawContext: class_332,
    val tickCounter: class_9779,
    val screenWidth: Float,
    val screenHeight: Float,
    private val commandBuffer: CanvasCommandBuffer
) {
    fun quad(
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        color: RgbaColor = RgbaColor.WHITE
    ) {
        // Zero or negative sizes are dropped silently, so a 0-width progress bar adds no command
        // at all.
        if (width <= 0f || height <= 0f) return
        commandBuffer.add(QuadDrawCommand(x, y, width, height, color))
    }

    fun quad(
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        argb: Int
    ) {
        quad(x, y, width, height, RgbaColor.fromArgb(argb))
    }

    fun text(
        text: String,
        x: Float,
        y: Float,
        color: RgbaColor = RgbaColor.WHITE,
        scale: Float = 1f,
        shadow: Boolean = false
    ) {
        // Empty strings and non-positive scales are dropped before queuing, matching the quad size
        // check.
        if (text.isEmpty() || scale <= 0f) return
        commandBuffer.add(TextDrawCommand(text, x, y, color, scale, shadow))
    }

    fun text(
        text: String,
        x: Float,
        y: Float,
        argb: Int,
        scale: Float = 1f,
        shadow: Boolean = false
    ) {
        text(text, x, y, RgbaColor.fromArgb(argb), scale, shadow)
    }

    fun measureTextWidth(text: String, scale: Float = 1f): Float {
        return FontManager.measureWidth(text, scale)
    }

    fun measureTextHeight(scale: Float = 1f): Float {
        return FontManager.lineHeight(scale)
    }
}
