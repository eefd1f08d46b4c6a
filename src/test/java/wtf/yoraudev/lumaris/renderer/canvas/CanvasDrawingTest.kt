/*
 * Draws real frames into the hidden test window and reads them back. Each test registers a layer
 * of quads or text, runs TestClient.frame over a chosen clear colour, and checks the pixels
 * against the expected colours and boxes. Quads, blending, cancelling the render event, text
 * bounds, the text shadow, reload and shutdown are covered, and the base class clears layers and
 * listeners after each test.
 */
package wtf.yoraudev.lumaris.renderer.canvas

import kotlin.math.abs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import wtf.yoraudev.lumaris.CanvasTest
import wtf.yoraudev.lumaris.TestClient
import wtf.yoraudev.lumaris.TestClient.layer
import wtf.yoraudev.lumaris.event.EventHandler
import wtf.yoraudev.lumaris.event.LumarisEvents
import wtf.yoraudev.lumaris.event.render.CanvasRenderEvent

class CanvasDrawingTest : CanvasTest() {
    private val black = 0x000000
    private val grey = 0x808080

    /**
     * True when red, green and blue each differ by at most 2, which absorbs rounding in blending;
     * for example 0x7F0080 passes against 0x800080.
     */
    private fun near(actual: Int, expected: Int) =
        (0..16 step 8).all { shift -> abs((actual shr shift and 0xFF) - (expected shr shift and 0xFF)) <= 2 }

    private fun quadsLayer() = layer { context ->
        context.quad(10f, 10f, 40f, 30f, 0xFFFF0000.toInt())
        context.quad(120f, 50f, 60f, 40f, RgbaColor(0f, 1f, 0f, 1f))
        // Width and height follow the position, so this quad covers x 40 to 60 and y 20 to 30, and
        // half of it lies over the red quad's x 10 to 50, y 10 to 40; it is drawn last with alpha
        // 0x80, so it blends over the red.
        context.quad(40f, 20f, 20f, 10f, 0x800000FF.toInt())
    }

    @Test
    fun `a frame of quads draws each quad inside its bounds over what was cleared`() {
        CanvasRenderer.registerLayer("quads", layer = quadsLayer())

        val pixels = TestClient.frame()

        assertTrue(pixels.points { x, y, rgb ->
            val expected = when {
                // The cases are tested in order, overlap first; blue at 128/255 over red leaves
                // red at 255 × 127/255 = 127 (0x7F) and blue at 128 (0x80).
                x in 40 until 50 && y in 20 until 30 -> 0x7F0080 // blue at 128/255 over red
                x in 10 until 50 && y in 10 until 40 -> 0xFF0000
                x in 40 until 60 && y in 20 until 30 -> 0x000080 // blue at 128/255 over black
                x in 120 until 180 && y in 50 until 90 -> 0x00FF00
                else -> black
            }
            !near(rgb, expected)
        }.isEmpty())
    }

    @Test
    fun `cancelling the render event leaves the window as it was cleared`() {
        CanvasRenderer.registerLayer("quads", layer = quadsLayer())
        LumarisEvents.register(object {
            @EventHandler
            fun cancel(event: CanvasRenderEvent) { event.cancelled = true }
        })

        // With the event cancelled, nothing from the quad layer reaches the window, so every pixel
        // keeps the exact grey.
        assertTrue(TestClient.frame(grey).rgb.all { it == grey })
    }

    private fun textFrame(shadow: Boolean, clear: Int, color: Int): Pair<TestClient.Pixels, FloatArray> {
        var box = FloatArray(0)
        // Cleared first so that a second call in one test replaces the earlier text layer instead
        // of drawing both.
        CanvasRenderer.clearLayers()
        CanvasRenderer.registerLayer("text", layer = layer { context ->
            context.text("Lumaris", 20f, 15f, color, 4f, shadow)
            // Filled in while the layer renders, as the left, top, right and bottom of the
            // measured text, so it stays empty until the frame runs.
            box = floatArrayOf(20f, 15f, 20f + context.measureTextWidth("Lumaris", 4f), 15f + context.measureTextHeight(4f))
        })
        return TestClient.frame(clear) to box
    }

    @Test
    fun `text draws its colour inside its measured box and nothing outside`() {
        val (pixels, box) = textFrame(shadow = false, clear = black, color = 0xFF00FF00.toInt())
        val inBox = { x: Int, y: Int -> x >= box[0] && x < box[2] && y >= box[1] && y < box[3] }

        assertTrue(pixels.points { x, y, rgb -> inBox(x, y) && rgb == 0x00FF00 }.size > 100)
        // Without a shadow, every pixel outside the measured box must keep the black clear
        // exactly.
        assertEquals(emptyList<Pair<Int, Int>>(), pixels.points { x, y, rgb -> !inBox(x, y) && rgb != black })
    }

    @Test
    fun `a text shadow is darker and offset by the scale`() {
        val (plain, _) = textFrame(shadow = false, clear = grey, color = 0xFFFFFFFF.toInt())
        val (shadowed, _) = textFrame(shadow = true, clear = grey, color = 0xFFFFFFFF.toInt())
        val lit = plain.points { _, _, rgb -> rgb != grey }
        // On grey, a blue channel below 0x80 can only come from the shadow, because white text
        // blended over grey never falls below the grey.
        val dark = shadowed.points { _, _, rgb -> (rgb and 0xFF) < 0x80 }

        assertTrue(dark.isNotEmpty())
        // At scale 4 the shadow sits 4 pixels right and down, so its rightmost, bottom and top
        // dark pixels are the lit ones plus 4.
        assertEquals(lit.maxOf { it.first } + 4, dark.maxOf { it.first })
        assertEquals(lit.maxOf { it.second } + 4, dark.maxOf { it.second })
        assertEquals(lit.minOf { it.second } + 4, dark.minOf { it.second })
    }

    @Test
    fun `reload rebuilds the atlas and the backend and the next frame still draws`() {
        CanvasRenderer.reload()

        val (pixels, _) = textFrame(shadow = false, clear = black, color = 0xFF00FF00.toInt())
        assertTrue(pixels.rgb.count { it == 0x00FF00 } > 100)
        CanvasRenderer.registerLayer("quads", layer = quadsLayer())
        // The point (150, 70) lies inside the green quad, which covers x 120 to 180 and y 50 to
        // 90.
        assertEquals(0x00FF00, TestClient.frame()[150, 70])
    }

    @Test
    fun `after shutdown nothing draws until bootstrap and a new layer`() {
        CanvasRenderer.registerLayer("quads", layer = quadsLayer())
        // The point (20, 20) is inside the red quad and left of the blue one.
        assertEquals(0xFF0000, TestClient.frame()[20, 20])

        CanvasRenderer.shutdown()
        assertTrue(TestClient.frame().rgb.all { it == black })

        // Shutdown dropped the layer, so a bootstrap alone still draws nothing.
        CanvasRenderer.bootstrap()
        assertTrue(TestClient.frame().rgb.all { it == black })
        CanvasRenderer.registerLayer("quads", layer = quadsLayer())
        assertEquals(0xFF0000, TestClient.frame()[20, 20])
    }
}
