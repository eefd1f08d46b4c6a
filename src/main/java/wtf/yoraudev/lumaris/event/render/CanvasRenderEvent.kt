/*
 * Cancellable event that carries a CanvasRenderContext to its listeners.
 */
package wtf.yoraudev.lumaris.event.render

import wtf.yoraudev.lumaris.event.AbstractCancellableLumarisEvent
import wtf.yoraudev.lumaris.renderer.canvas.CanvasRenderContext

class CanvasRenderEvent(
    val context: CanvasRenderContext,
) : AbstractCancellableLumarisEvent()
