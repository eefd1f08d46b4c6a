/*
 * Cancellable event carrying a CanvasRenderContext, kept as a distinct type from
 * CanvasRenderEvent.
 */
package wtf.yoraudev.lumaris.event.render

import wtf.yoraudev.lumaris.event.AbstractCancellableLumarisEvent
import wtf.yoraudev.lumaris.renderer.canvas.CanvasRenderContext

class CanvasUnderlayRenderEvent(
    val context: CanvasRenderContext,
) : AbstractCancellableLumarisEvent()
