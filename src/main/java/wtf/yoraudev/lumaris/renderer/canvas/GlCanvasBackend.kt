/*
 * Draws a list of canvas commands through OpenGL and leaves the caller's GL state as it found it.
 * render first records the enable flags, blend factors, depth and color masks, the bound program,
 * vertex array and array buffer, the active unit, and unit 0's texture and sampler. It then forces
 * alpha blending with depth, culling and scissor off, hands each command to the quad batch or the
 * text renderer, and writes the recorded state back. create builds the quad program, the quad
 * batch and an optional text renderer; without a text renderer, text commands are skipped and a
 * single warning is logged, and close releases all three.
 */
package wtf.yoraudev.lumaris.renderer.canvas

import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL33C

import wtf.yoraudev.lumaris.util.LoggingUtil

class GlCanvasBackend private constructor(
    private val quadShaderProgram: GlProgram,
    private val quadMesh: GlQuadBatch,
    private val textRenderer: GlMsdfTextRenderer?
) : AutoCloseable {
    /**
     * Set after the first skipped text command, so the warning is logged once per backend and not
     * once per frame.
     */
    private var missingTextRendererWarned = false

    fun render(commands: List<CanvasDrawCommand>, screenWidth: Float, screenHeight: Float) {
        if (commands.isEmpty()) return

        val blendWasEnabled = GL33C.glIsEnabled(GL33C.GL_BLEND)
        val depthWasEnabled = GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST)
        val cullWasEnabled = GL33C.glIsEnabled(GL33C.GL_CULL_FACE)
        val scissorWasEnabled = GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST)

        val oldBlendSrcRgb = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_RGB)
        val oldBlendDstRgb = GL33C.glGetInteger(GL33C.GL_BLEND_DST_RGB)
        val oldBlendSrcAlpha = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_ALPHA)
        val oldBlendDstAlpha = GL33C.glGetInteger(GL33C.GL_BLEND_DST_ALPHA)
        val oldDepthMask = GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK)
        val colorMaskBuffer = BufferUtils.createByteBuffer(4)
        GL33C.glGetBooleanv(GL33C.GL_COLOR_WRITEMASK, colorMaskBuffer)
        val oldColorMask = BooleanArray(4)
        for (channelIndex in 0 until 4) {
            oldColorMask[channelIndex] = colorMaskBuffer.get(channelIndex) != 0.toByte()
        }

        val oldProgram = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM)
        val oldVao = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING)
        val oldArrayBuffer = GL33C.glGetInteger(GL33C.GL_ARRAY_BUFFER_BINDING)
        val oldActiveTexture = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE)

        // Texture and sampler bindings are kept per unit, so unit 0 is selected only long enough
        // to read the bindings the text renderer will overwrite, and then the caller's active unit
        // is put back.
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0)
        val oldTexture0Binding = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D)
        val oldSampler0Binding = GL33C.glGetInteger(GL33C.GL_SAMPLER_BINDING)
        GL33C.glActiveTexture(oldActiveTexture)

        GL33C.glEnable(GL33C.GL_BLEND)
        GL33C.glBlendFunc(GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA)
        GL33C.glDisable(GL33C.GL_DEPTH_TEST)
        GL33C.glDepthMask(false)
        GL33C.glColorMask(true, true, true, true)
        GL33C.glDisable(GL33C.GL_CULL_FACE)
        GL33C.glDisable(GL33C.GL_SCISSOR_TEST)

        GL33C.glActiveTexture(GL33C.GL_TEXTURE0)
        // A sampler object bound to unit 0 would override the filtering and wrap settings of any
        // texture drawn there, so none is bound while commands run.
        GL33C.glBindSampler(0, 0)
        GL33C.glActiveTexture(oldActiveTexture)

        // Tracks whether the quad program and its uScreenSize are already current, so a run of
        // consecutive quads sets them only once.
        var quadProgramBound = false

        for (command in commands) {
            when (command) {
                is QuadDrawCommand -> {
                    if (!quadProgramBound) {
                        quadShaderProgram.use()
                        quadShaderProgram.setVec2("uScreenSize", screenWidth, screenHeight)
                        quadProgramBound = true
                    }
                    quadMesh.drawQuad(command)
                }

                is TextDrawCommand -> {
                    // The text renderer switches to its own program, so the next quad must bind
                    // the quad program again.
                    quadProgramBound = false
                    if (textRenderer != null) {
                        textRenderer.draw(command, screenWidth, screenHeight)
                    } else if (!missingTextRendererWarned) {
                        LoggingUtil.warn(
                            CanvasRenderer.LOG_CHANNEL,
                            "Text command skipped because text renderer is unavailable."
                        )
                        missingTextRendererWarned = true
                    }
                }
            }
        }

        GL33C.glUseProgram(oldProgram)
        GL33C.glBindVertexArray(oldVao)
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, oldArrayBuffer)
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0)
        GL33C.glBindSampler(0, oldSampler0Binding)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, oldTexture0Binding)
        GL33C.glActiveTexture(oldActiveTexture)
        GL33C.glBlendFuncSeparate(oldBlendSrcRgb, oldBlendDstRgb, oldBlendSrcAlpha, oldBlendDstAlpha)
        GL33C.glDepthMask(oldDepthMask)
        GL33C.glColorMask(oldColorMask[0], oldColorMask[1], oldColorMask[2], oldColorMask[3])

        // Each flag was forced one way above, so only a flag whose saved value differs is switched
        // back: blending was turned on, and the other three were turned off.
        if (!blendWasEnabled) GL33C.glDisable(GL33C.GL_BLEND)
        if (depthWasEnabled) GL33C.glEnable(GL33C.GL_DEPTH_TEST)
        if (cullWasEnabled) GL33C.glEnable(GL33C.GL_CULL_FACE)
        if (scissorWasEnabled) GL33C.glEnable(GL33C.GL_SCISSOR_TEST)
    }

    override fun close() {
        textRenderer?.close()
        quadMesh.close()
        quadShaderProgram.close()
    }

    companion object {
        fun create(): GlCanvasBackend {
            val shaderProgram = GlProgram.fromResources(
                "shaders/canvas/quad.vert",
                "shaders/canvas/quad.frag"
            )
            val quadMesh = GlQuadBatch()
            // A failure here, such as the error thrown when the atlas is not loaded, is logged and
            // becomes a null renderer rather than failing the backend; a failure of the quad
            // program above still propagates.
            val textRenderer = runCatching {
                GlMsdfTextRenderer.create()
            }.onFailure {
                LoggingUtil.error(
                    CanvasRenderer.LOG_CHANNEL,
                    it,
                    "Text renderer initialization failed. Text commands will be ignored."
                )
            }.getOrNull()

            return GlCanvasBackend(shaderProgram, quadMesh, textRenderer)
        }
    }
}
