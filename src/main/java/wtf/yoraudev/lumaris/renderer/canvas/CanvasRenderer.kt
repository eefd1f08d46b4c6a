/*
 * Runs a two-phase frame. collectFrame builds a context over one shared command buffer, posts an
 * underlay event, renders registered layers in ascending order, posts a render event and records
 * the viewport size. flushFrame then hands the buffered commands to a lazily created GL backend
 * and clears them. Cancelling either event discards the frame. bootstrap must run before frames
 * are accepted, while reload and shutdown rebuild or tear down the backend on the render thread;
 * layer registration uses its own lock, separate from frame state.
 */
package wtf.yoraudev.lumaris.renderer.canvas

import net.minecraft.class_332
import net.minecraft.class_9779

import wtf.yoraudev.lumaris.compat.render.RenderPipelineCompat
import wtf.yoraudev.lumaris.event.LumarisEvents
import wtf.yoraudev.lumaris.event.render.CanvasRenderEvent
import wtf.yoraudev.lumaris.event.render.CanvasUnderlayRenderEvent
import wtf.yoraudev.lumaris.manager.FontManager
import wtf.yoraudev.lumaris.util.LoggingUtil

object CanvasRenderer {
    internal val LOG_CHANNEL = LoggingUtil.channel("render")

    private val layerLock = Any()
    private val lifecycleLock = Any()
    /**
     * Keyed by id, so registering an existing id replaces that layer in place; because sortedBy is
     * stable, insertion order breaks ties between equal orders.
     */
    private val layers = LinkedHashMap<String, RegisteredLayer>()
    /**
     * One buffer reused every frame: contexts write to it and flushFrame reads it, so every exit
     * path clears it.
     */
    private val commandBuffer = CanvasCommandBuffer()

    @Volatile
    private var backend: GlCanvasBackend? = null
    @Volatile
    private var bootstrapped = false
    /**
     * Limits backend creation failures to one log entry until a creation succeeds, or until
     * bootstrap or shutdown resets it.
     */
    @Volatile
    private var creationErrorLogged = false
    /**
     * Viewport size captured by collectFrame and consumed by the next flushFrame.
     */
    private var pendingScreenWidth = 0f
    private var pendingScreenHeight = 0f
    @Volatile
    private var pendingFlush = false

    /**
     * Suppresses repeated warnings while not bootstrapped; re-armed once a bootstrapped frame
     * runs.
     */
    @Volatile
    private var notBootstrappedWarned = false

    fun bootstrap() {
        synchronized(lifecycleLock) {
            // A second call returns before resetting state or logging.
            if (bootstrapped) return
            pendingScreenWidth = 0f
            pendingScreenHeight = 0f
            pendingFlush = false
            creationErrorLogged = false
            notBootstrappedWarned = false
            commandBuffer.clear()
            bootstrapped = true
        }
        LoggingUtil.info(LOG_CHANNEL, "Canvas renderer bootstrapped.")
    }

    fun registerLayer(id: String, order: Int = 0, layer: CanvasRenderLayer) {
        require(id.isNotBlank()) { "id cannot be blank" }

        synchronized(layerLock) {
            layers[id] = RegisteredLayer(order, layer)
        }
        LoggingUtil.info(LOG_CHANNEL, "Layer registered: '{}' (order={})", id, order)
    }

    fun unregisterLayer(id: String) {
        synchronized(layerLock) {
            layers.remove(id)
        }
    }

    fun clearLayers() = synchronized(layerLock) { layers.clear() }

    @JvmStatic
    fun collectFrame(drawContext: class_332, tickCounter: class_9779) {
        if (!bootstrapped) {
            if (!notBootstrappedWarned) {
                LoggingUtil.warn(LOG_CHANNEL, "collectFrame called but renderer is not bootstrapped yet.")
                notBootstrappedWarned = true
            }
            return
        }
        notBootstrappedWarned = false

        RenderPipelineCompat.assertOnRenderThread()

        val viewport = RenderPipelineCompat.currentScaledViewport()
        val screenW = viewport.width
        val screenH = viewport.height

        val context = CanvasRenderContext(drawContext, tickCounter, screenW, screenH, commandBuffer)
        // Drops commands from an earlier frame that was collected but never flushed.
        commandBuffer.clear()

        val underlayEvent = CanvasUnderlayRenderEvent(context)
        LumarisEvents.post(underlayEvent)
        // A cancelled underlay skips the layers and the render event, and withdraws any pending
        // flush.
        if (underlayEvent.cancelled) {
            commandBuffer.clear()
            pendingFlush = false
            return
        }

        // Take a sorted copy under the lock so layers render without holding it
        val snapshot = synchronized(layerLock) {
            layers.values.sortedBy { it.order }.map { it.layer }
        }
        // A throwing layer is logged and skipped; commands it queued before failing stay in the
        // buffer and are drawn.
        for (layer in snapshot) {
            try {
                layer.render(context)
            } catch (t: Throwable) {
                LoggingUtil.error(LOG_CHANNEL, t, "Canvas render layer failed.")
            }
        }

        val renderEvent = CanvasRenderEvent(context)
        LumarisEvents.post(renderEvent)
        if (renderEvent.cancelled) {
            commandBuffer.clear()
            pendingFlush = false
            return
        }

        // Commit state to be picked up by flushFrame
        pendingScreenWidth = screenW
        pendingScreenHeight = screenH
        // Flush only when something was queued; a frame whose only call was a quad with width 0
        // leaves this false.
        pendingFlush = commandBuffer.commands.size > 0
    }

    @JvmStatic
    fun flushFrame() {
        if (!pendingFlush) {
            return
        }
        // Cleared before the other checks, so a flush that bails out is not retried with the same
        // commands.
        pendingFlush = false

        if (!bootstrapped) {
            commandBuffer.clear()
            return
        }

        RenderPipelineCompat.assertOnRenderThread()

        // The backend is created on first use; if creation fails, it is attempted again on every
        // later flush.
        val activeBackend = backend ?: createBackendOrNull()
        if (activeBackend == null) {
            commandBuffer.clear()
            return
        }

        // Uses the size recorded by collectFrame rather than querying the viewport again.
        activeBackend.render(commandBuffer.commands, pendingScreenWidth, pendingScreenHeight)
        commandBuffer.clear()
    }

    fun reload() {
        RenderPipelineCompat.assertOnRenderThread()
        if (!bootstrapped) {
            LoggingUtil.warn(LOG_CHANNEL, "reload() ignored: renderer is not bootstrapped.")
            return
        }

        LoggingUtil.info(LOG_CHANNEL, "Reloading canvas renderer resources...")
        // Drops the collected frame so the rebuilt backend never draws commands gathered before
        // the font reload.
        pendingFlush = false
        commandBuffer.clear()
        FontManager.reload()
        closeBackend()
        // If recreation fails, backend stays null and flushFrame retries lazily.
        backend = createBackendOrNull()
    }

    fun shutdown() {
        RenderPipelineCompat.assertOnRenderThread()

        // Unlike reload, shutdown removes all layers, so they must be registered again after the
        // next bootstrap.
        synchronized(layerLock) { layers.clear() }

        commandBuffer.clear()
        pendingScreenWidth = 0f
        pendingScreenHeight = 0f
        pendingFlush = false

        closeBackend()
        bootstrapped = false
        creationErrorLogged = false
        notBootstrappedWarned = false
        LoggingUtil.info(LOG_CHANNEL, "Canvas renderer shutdown complete.")
    }

    private data class RegisteredLayer(
        val order: Int,
        val layer: CanvasRenderLayer
    )

    private fun createBackendOrNull(): GlCanvasBackend? {
        if (!bootstrapped) return null

        /**
         * runCatching captures any Throwable from create, so a failed creation returns null
         * instead of propagating.
         */
        val result = runCatching { GlCanvasBackend.create() }
        
        result.onSuccess {
            creationErrorLogged = false
            // Stores the new backend here, so both flushFrame and reload see it even without using
            // the return value.
            backend = it
            LoggingUtil.info(LOG_CHANNEL, "GL backend ready.")
        }.onFailure { t ->
            if (!creationErrorLogged) {
                LoggingUtil.error(LOG_CHANNEL, t, "Backend initialization failed.")
                creationErrorLogged = true
            }
        }
        
        return result.getOrNull()
    }

    private fun closeBackend() {
        val activeBackend = backend ?: return
        // A failing close is only logged, and backend is still cleared, so the next creation
        // starts from nothing.
        runCatching { activeBackend.close() }
            .onFailure { t -> LoggingUtil.error(LOG_CHANNEL, t, "Failed to close GL backend cleanly.") }
        backend = null
    }
}
