package wtf.yoraudev.lumaris

import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_9779
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL33C
import wtf.yoraudev.lumaris.event.LumarisEvents
import wtf.yoraudev.lumaris.renderer.canvas.CanvasRenderContext
import wtf.yoraudev.lumaris.renderer.canvas.CanvasRenderLayer
import wtf.yoraudev.lumaris.renderer.canvas.CanvasRenderer

/**
 * Plays the game's part for the tests: one client with its hidden window, created on the test
 * thread, which so becomes the render thread.
 */
object TestClient {
    const val WIDTH = 200
    const val HEIGHT = 100

    private val client: class_310 by lazy {
        class_310(WIDTH, HEIGHT).also { Lumaris().onInitializeClient() }
    }

    fun start(): class_310 = client

    fun layer(render: (CanvasRenderContext) -> Unit) = object : CanvasRenderLayer {
        override fun render(context: CanvasRenderContext) = render(context)
    }

    fun collect() = CanvasRenderer.collectFrame(class_332(), class_9779())

    /** Clears the window to [clearArgb], runs one frame as the mixins do and reads the window back. */
    fun frame(clearArgb: Int = 0xFF000000.toInt()): Pixels {
        start()
        GL33C.glClearColor(
            (clearArgb shr 16 and 0xFF) / 255f,
            (clearArgb shr 8 and 0xFF) / 255f,
            (clearArgb and 0xFF) / 255f,
            1f,
        )
        GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT)
        collect()
        CanvasRenderer.flushFrame()
        val buffer = BufferUtils.createByteBuffer(WIDTH * HEIGHT * 4)
        GL33C.glReadPixels(0, 0, WIDTH, HEIGHT, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, buffer)
        // GL rows run bottom to top; the canvas's run top to bottom.
        return Pixels(IntArray(WIDTH * HEIGHT) { i ->
            val x = i % WIDTH
            val y = HEIGHT - 1 - i / WIDTH
            val o = (y * WIDTH + x) * 4
            (buffer.get(o).toInt() and 0xFF shl 16) or (buffer.get(o + 1).toInt() and 0xFF shl 8) or
                (buffer.get(o + 2).toInt() and 0xFF)
        })
    }

    /** RGB of each window pixel, canvas coordinates. */
    class Pixels(val rgb: IntArray) {
        operator fun get(x: Int, y: Int): Int = rgb[y * WIDTH + x]

        fun points(predicate: (x: Int, y: Int, rgb: Int) -> Boolean): List<Pair<Int, Int>> =
            rgb.indices.map { it % WIDTH to it / WIDTH }.filter { (x, y) -> predicate(x, y, get(x, y)) }
    }
}

/** Starts the client before each test and leaves no layer or listener behind it. */
abstract class CanvasTest {
    @BeforeEach
    fun startClient() {
        TestClient.start()
    }

    @AfterEach
    fun clearLayersAndListeners() {
        CanvasRenderer.clearLayers()
        LumarisEvents.clear()
    }
}
