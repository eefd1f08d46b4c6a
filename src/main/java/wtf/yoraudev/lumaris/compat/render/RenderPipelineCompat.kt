package wtf.yoraudev.lumaris.compat.render

import com.mojang.blaze3d.systems.RenderSystem
import wtf.yoraudev.lumaris.util.client.mc

object RenderPipelineCompat {
    /**
     * Asserts that the caller is on the render thread.
     */
    fun assertOnRenderThread() {
        RenderSystem.assertOnRenderThread()
    }

    /**
     * Scaled window size.
     */
    data class Viewport(val width: Float, val height: Float)

    /**
     * The window is read on every call, so results follow resizes and scale changes.
     */
    fun currentScaledViewport(): Viewport = mc.method_22683().let { window ->
        Viewport(window.method_4486().toFloat(), window.method_4502().toFloat())
    }
}
