/*
 * Callback run once per collected frame to queue drawing into the given context.
 */
package wtf.yoraudev.lumaris.renderer.canvas

interface CanvasRenderLayer {
    fun render(context: CanvasRenderContext)
}
