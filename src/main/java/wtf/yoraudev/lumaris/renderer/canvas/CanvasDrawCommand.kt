/*
 * Sealed marker type for the draw commands a canvas buffer holds.
 */
package wtf.yoraudev.lumaris.renderer.canvas

sealed interface CanvasDrawCommand
