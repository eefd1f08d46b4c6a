package wtf.yoraudev.lumaris.compat.render

import net.minecraft.class_332
import net.minecraft.class_9779
import wtf.yoraudev.lumaris.renderer.canvas.CanvasRenderer
import wtf.yoraudev.lumaris.util.LoggingUtil

object ClientRenderHookCompat {
    /**
     * Collects the current frame for a later flush.
     */
    @JvmStatic
    fun collectFrame(drawContext: class_332, tickCounter: class_9779) =
        CanvasRenderer.collectFrame(drawContext, tickCounter)

    /**
     * Shared channel for render-lifecycle bridge operations.
     */
    private val LOG_CHANNEL = LoggingUtil.channel("render-compat")

    /**
     * Flushes the collected frame after the main blit.
     */
    @JvmStatic
    fun flushFrameAfterMainBlit() {
        CanvasRenderer.flushFrame()
    }

    /**
     * Shuts down the canvas renderer, logging any failure instead of rethrowing it.
     */
    @JvmStatic
    fun shutdownRenderer() {
        // The failure is logged and swallowed, so the surrounding shutdown sequence continues past
        // a renderer error.
        runCatching {
            CanvasRenderer.shutdown()
        }.onFailure { throwable ->
            LoggingUtil.error(LOG_CHANNEL, throwable, "Canvas renderer shutdown hook failed.")
        }
    }
}
