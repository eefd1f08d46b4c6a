/*
 * Checks what collecting a frame records, without drawing anything: the layers run through
 * TestClient.collect, and recorded reads the renderer's private command buffer to see the
 * commands. The tests cover layer order and failures, a cancelled underlay event, empty draws and
 * a renderer that is not bootstrapped.
 */
package wtf.yoraudev.lumaris.renderer.canvas

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import wtf.yoraudev.lumaris.CanvasTest
import wtf.yoraudev.lumaris.TestClient
import wtf.yoraudev.lumaris.TestClient.layer
import wtf.yoraudev.lumaris.event.EventHandler
import wtf.yoraudev.lumaris.event.LumarisEvents
import wtf.yoraudev.lumaris.event.render.CanvasUnderlayRenderEvent

class CanvasRendererTest : CanvasTest() {
    private val ran = mutableListOf<String>()

    /** The commands that the last collected frame recorded. */
    private fun recorded(): List<CanvasDrawCommand> {
        // The field is private, so it is opened by reflection; it is read right after collect,
        // with no flush in between.
        val field = CanvasRenderer::class.java.getDeclaredField("commandBuffer").apply { isAccessible = true }
        return (field.get(CanvasRenderer) as CanvasCommandBuffer).commands
    }

    @Test
    fun `layers run in ascending order and a failing layer is skipped`() {
        CanvasRenderer.registerLayer("late", 10, layer { ran += "late" })
        CanvasRenderer.registerLayer("failing", 0, layer { error("layer failure") })
        CanvasRenderer.registerLayer("early", -5, layer { ran += "early" })
        CanvasRenderer.registerLayer("middle", 0, layer { ran += "middle" })

        TestClient.collect()

        // Ascending priority gives early (-5), then the two layers at 0, then late (10); failing
        // throws and is skipped, and the layers after it still run.
        assertEquals(listOf("early", "middle", "late"), ran)
    }

    @Test
    fun `cancelling the underlay event skips the layers`() {
        LumarisEvents.register(object {
            @EventHandler
            fun cancel(event: CanvasUnderlayRenderEvent) {
                event.context.quad(0f, 0f, 5f, 5f)
                event.cancelled = true
            }
        })
        CanvasRenderer.registerLayer("layer", layer = layer { ran += "layer" })

        TestClient.collect()

        assertEquals(emptyList<String>(), ran)
        // The cancel also drops the quad the handler drew through the event's context, so nothing
        // is recorded at all.
        assertEquals(emptyList<CanvasDrawCommand>(), recorded())
    }

    @Test
    fun `an empty quad or text records nothing`() {
        CanvasRenderer.registerLayer("layer", layer = layer { context ->
            context.quad(1f, 1f, 0f, 4f)
            context.quad(1f, 1f, 4f, -1f)
            context.text("", 1f, 1f)
            context.text("text", 1f, 1f, scale = 0f)
            context.quad(1f, 2f, 3f, 4f, 0x80FF0000.toInt())
        })

        TestClient.collect()

        // Zero or negative size, empty text and zero scale record nothing; the last quad's alpha
        // byte 0x80 becomes 128/255 in the recorded colour.
        assertEquals(listOf(QuadDrawCommand(1f, 2f, 3f, 4f, RgbaColor(1f, 0f, 0f, 128 / 255f))), recorded())
    }

    @Test
    fun `a renderer that is not bootstrapped collects nothing`() {
        CanvasRenderer.shutdown()
        CanvasRenderer.registerLayer("layer", layer = layer { ran += "layer" })

        TestClient.collect()
        // Bootstrapped again before the assertion, so later tests find a running renderer even if
        // the assertion fails.
        CanvasRenderer.bootstrap()

        assertEquals(emptyList<String>(), ran)
    }
}
