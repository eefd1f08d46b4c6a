/*
 * Accumulates draw commands in insertion order; the exposed list is the live buffer, not a copy.
 */
package wtf.yoraudev.lumaris.renderer.canvas

class CanvasCommandBuffer {
    private val _commands = ArrayList<CanvasDrawCommand>(64)
    val commands: List<CanvasDrawCommand> get() = _commands

    fun add(command: CanvasDrawCommand) {
        _commands.add(command)
    }

    fun clear() {
        _commands.clear()
    }
}
