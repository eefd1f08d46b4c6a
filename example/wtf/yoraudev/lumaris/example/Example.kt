package wtf.yoraudev.lumaris.example

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.system.exitProcess
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_9779
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL33C
import wtf.yoraudev.lumaris.Lumaris
import wtf.yoraudev.lumaris.compat.render.ClientRenderHookCompat
import wtf.yoraudev.lumaris.renderer.canvas.CanvasRenderContext
import wtf.yoraudev.lumaris.renderer.canvas.CanvasRenderLayer
import wtf.yoraudev.lumaris.renderer.canvas.CanvasRenderer

/**
 * Plays the game's part for one frame: creates the client, runs both entrypoints, registers one
 * layer as a mod would, runs the frame through the hooks that the mixins call, and writes what the
 * window shows to a PNG.
 *
 * Usage: Example TEXT OUTPUT.png
 */
fun main(args: Array<String>) {
    if (args.size != 2) {
        System.err.println("usage: Example TEXT OUTPUT.png")
        exitProcess(2)
    }
    val (text, output) = args
    val width = 480
    val height = 160

    class_310(width, height)
    Lumaris().onInitialize()
    Lumaris().onInitializeClient()

    CanvasRenderer.registerLayer("example", layer = object : CanvasRenderLayer {
        override fun render(context: CanvasRenderContext) {
            context.quad(20f, 20f, context.screenWidth - 40f, context.screenHeight - 40f, 0xFF2B3A67.toInt())
            val scale = 3f
            context.text(
                text,
                (context.screenWidth - context.measureTextWidth(text, scale)) / 2f,
                (context.screenHeight - context.measureTextHeight(scale)) / 2f,
                0xFFFFFFFF.toInt(),
                scale,
                shadow = true,
            )
        }
    })

    // The game's main blit leaves the world in the window; a plain grey stands in for it.
    GL33C.glClearColor(0.5f, 0.5f, 0.5f, 1f)
    GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT)
    ClientRenderHookCompat.collectFrame(class_332(), class_9779())
    ClientRenderHookCompat.flushFrameAfterMainBlit()

    val pixels = BufferUtils.createByteBuffer(width * height * 4)
    GL33C.glReadPixels(0, 0, width, height, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixels)
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until height) {
        for (x in 0 until width) {
            // GL rows run bottom to top.
            val i = ((height - 1 - y) * width + x) * 4
            val rgb = (pixels.get(i).toInt() and 0xFF shl 16) or
                (pixels.get(i + 1).toInt() and 0xFF shl 8) or
                (pixels.get(i + 2).toInt() and 0xFF)
            image.setRGB(x, y, rgb)
        }
    }
    ImageIO.write(image, "png", File(output))
    println("Wrote ${width}x$height frame to $output")

    ClientRenderHookCompat.shutdownRenderer()
}
