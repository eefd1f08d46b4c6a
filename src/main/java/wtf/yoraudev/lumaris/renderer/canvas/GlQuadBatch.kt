/*
 * Draws one solid-colored rectangle per call through OpenGL 3.3. The constructor builds a vertex
 * array with a fixed two-triangle index buffer and a vertex buffer sized for four interleaved
 * vertices. drawQuad rewrites those vertices from a QuadDrawCommand and issues one indexed draw.
 * Construction, drawing and close all need a current GL context, and close deletes all three GL
 * objects.
 */
package wtf.yoraudev.lumaris.renderer.canvas

import java.nio.FloatBuffer
import java.nio.IntBuffer
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL33C

internal class GlQuadBatch : AutoCloseable {
    private val vaoId: Int = GL33C.glGenVertexArrays()
    private val vboId: Int = GL33C.glGenBuffers()
    private val eboId: Int = GL33C.glGenBuffers()
    private val vertexScratch: FloatBuffer = BufferUtils.createFloatBuffer(VERTEX_FLOAT_COUNT)

    init {
        GL33C.glBindVertexArray(vaoId)

        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vboId)
        // Sized for one quad (96 bytes) and left without data, since drawQuad overwrites it on
        // every call.
        GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, VERTEX_BUFFER_BYTES.toLong(), GL33C.GL_DYNAMIC_DRAW)

        GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, eboId)
        // Bound while the vertex array is bound, so the array keeps this index buffer for later
        // draws.
        GL33C.glBufferData(GL33C.GL_ELEMENT_ARRAY_BUFFER, INDEX_DATA, GL33C.GL_STATIC_DRAW)

        GL33C.glEnableVertexAttribArray(0)
        GL33C.glVertexAttribPointer(
            0,
            2,
            GL33C.GL_FLOAT,
            false,
            VERTEX_STRIDE_BYTES,
            0L,
        )

        GL33C.glEnableVertexAttribArray(1)
        // Color reads four floats starting 8 bytes into each 24-byte vertex, right after the two
        // position floats.
        GL33C.glVertexAttribPointer(
            1,
            4,
            GL33C.GL_FLOAT,
            false,
            VERTEX_STRIDE_BYTES,
            (2 * Float.SIZE_BYTES).toLong(),
        )

        // Unbinding the array buffer is harmless here because the attribute pointers have already
        // captured it.
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, 0)
        GL33C.glBindVertexArray(0)
    }

    fun drawQuad(command: QuadDrawCommand) {
        val right = command.x + command.width
        val bottom = command.y + command.height
        val color = command.color

        vertexScratch.clear()
        putVertex(command.x, command.y, color)
        putVertex(right, command.y, color)
        putVertex(right, bottom, color)
        putVertex(command.x, bottom, color)
        // Flip limits the buffer to the 24 floats just written, so glBufferSubData uploads exactly
        // 96 bytes.
        vertexScratch.flip()

        GL33C.glBindVertexArray(vaoId)
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vboId)
        GL33C.glBufferSubData(GL33C.GL_ARRAY_BUFFER, 0L, vertexScratch)
        // Uses whatever shader program is current, and the six indices form two triangles over the
        // four corners.
        GL33C.glDrawElements(GL33C.GL_TRIANGLES, INDEX_COUNT, GL33C.GL_UNSIGNED_INT, 0L)
    }

    override fun close() {
        GL33C.glDeleteBuffers(vboId)
        GL33C.glDeleteBuffers(eboId)
        GL33C.glDeleteVertexArrays(vaoId)
    }

    // Writes one interleaved vertex: position (x, y) followed by RGBA color.
    private fun putVertex(x: Float, y: Float, color: RgbaColor) {
        vertexScratch.put(x)
        vertexScratch.put(y)
        vertexScratch.put(color.r)
        vertexScratch.put(color.g)
        vertexScratch.put(color.b)
        vertexScratch.put(color.a)
    }

    companion object {
        private const val VERTEX_STRIDE_FLOATS = 2 + 4
        private const val QUAD_VERTEX_COUNT = 4
        private const val INDEX_COUNT = 6
        private const val VERTEX_FLOAT_COUNT = QUAD_VERTEX_COUNT * VERTEX_STRIDE_FLOATS
        private const val VERTEX_STRIDE_BYTES = VERTEX_STRIDE_FLOATS * Float.SIZE_BYTES
        private const val VERTEX_BUFFER_BYTES = QUAD_VERTEX_COUNT * VERTEX_STRIDE_BYTES

        private val INDEX_DATA: IntBuffer = BufferUtils.createIntBuffer(INDEX_COUNT).apply {
            put(
                intArrayOf(
                    0, 1, 2,
                    2, 3, 0,
                ),
            )
            flip()
        }
    }
}
