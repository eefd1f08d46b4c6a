/*
 * Renders text from an MSDF font atlas, one glyph quad at a time. create takes the atlas from
 * FontManager, uploads its RGBA bitmap as a single-level texture, and builds a vertex array with a
 * four-vertex dynamic buffer and a fixed six-index element buffer. draw sets the text program's
 * uniforms and binds the atlas on unit 0. drawTextPass then walks the string by code point, moving
 * a pen along a baseline, and for each glyph drawGlyph fills vertexScratch, overwrites the shared
 * buffer with it and issues one indexed draw. When a shadow is requested it is drawn first, so the
 * main text lands on top of it.
 */
package wtf.yoraudev.lumaris.renderer.canvas

import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL33C

import wtf.yoraudev.lumaris.manager.FontManager

class GlMsdfTextRenderer private constructor(
    private val shaderProgram: GlProgram,
    private val fontAtlas: FontManager.FontAtlas,
    private val textureId: Int,
    private val vaoId: Int,
    private val vboId: Int,
    private val eboId: Int
) : AutoCloseable {
    /**
     * Holds exactly one quad, reused for every glyph: 4 vertices of 8 floats (x, y, u, v, r, g, b,
     * a), 32 floats in all.
     */
    private val vertexScratch = BufferUtils.createFloatBuffer(VERTEX_FLOAT_COUNT)

    internal fun draw(
        command: TextDrawCommand,
        screenWidth: Float,
        screenHeight: Float
    ) {
        // Empty text, a scale of zero or below, or a fully transparent color cannot produce
        // anything visible, so the method returns before changing any GL state.
        if (command.text.isEmpty() || command.scale <= 0f || command.color.a <= 0f) {
            return
        }

        // Uniforms are set on every call because glUniform calls act on the current program, and
        // the canvas backend may have bound the quad program between text commands.
        shaderProgram.use()
        shaderProgram.setVec2("uScreenSize", screenWidth, screenHeight)
        shaderProgram.setVec2("uAtlasSize", fontAtlas.bitmapWidth.toFloat(), fontAtlas.bitmapHeight.toFloat())
        shaderProgram.setFloat("uPxRange", fontAtlas.distanceRangePx)
        shaderProgram.setInt("uFontAtlas", 0)
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0)
        GL33C.glBindSampler(0, 0)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, textureId)

        // The shadow is black at 65% of the text alpha and offset by one scale unit on both axes.
        // For example, scale 2 and alpha 1 give a copy at (x+2, y+2) with alpha 0.65.
        if (command.shadow) {
            val shadowColor = RgbaColor(0f, 0f, 0f, command.color.a * 0.65f)
            drawTextPass(
                text = command.text,
                startX = command.x + command.scale,
                startY = command.y + command.scale,
                scale = command.scale,
                color = shadowColor
            )
        }

        drawTextPass(
            text = command.text,
            startX = command.x,
            startY = command.y,
            scale = command.scale,
            color = command.color
        )
    }

    private fun drawTextPass(
        text: String,
        startX: Float,
        startY: Float,
        scale: Float,
        color: RgbaColor
    ) {
        // Font metrics are in em units and become pixels through this factor; a non-positive
        // factor makes the whole pass return.
        val pixelsPerEm = fontAtlas.pixelsPerEm(scale)
        if (pixelsPerEm <= 0f) {
            return
        }

        var penX = startX
        var baselineY = startY + fontAtlas.baselineOffsetPx(scale)
        var index = 0

        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            // A code point outside the Basic Multilingual Plane is stored as two chars, so the
            // index advances past both and the glyph is looked up once.
            index += Character.charCount(codePoint)

            // A newline draws nothing; it puts the pen back at startX and moves the baseline by
            // one line height.
            if (codePoint == '\n'.code) {
                penX = startX
                baselineY += fontAtlas.lineHeightPx(scale)
                continue
            }

            val glyph = fontAtlas.glyph(codePoint)
            drawGlyph(
                glyph = glyph,
                penX = penX,
                baselineY = baselineY,
                pixelsPerEm = pixelsPerEm,
                color = color
            )

            // Kerning applies only between two glyphs on the same line, so it is 0 at the end of
            // the text and before a newline.
            val nextCodePoint = if (index < text.length) text.codePointAt(index) else -1
            val kerning = if (nextCodePoint != -1 && nextCodePoint != '\n'.code) {
                fontAtlas.kerning(codePoint, nextCodePoint)
            } else {
                0f
            }

            // For example, advanceEm 0.5, kerning -0.05 and 32 pixels per em move the pen by 0.45
            // × 32 = 14.4 px. The pen advances even when drawGlyph drew nothing.
            penX += (glyph.advanceEm + kerning) * pixelsPerEm
        }
    }

    private fun drawGlyph(
        glyph: FontManager.GlyphMetrics,
        penX: Float,
        baselineY: Float,
        pixelsPerEm: Float,
        color: RgbaColor
    ) {
        // Non-renderable glyphs, transparent colors and glyphs missing plane or atlas bounds
        // return without drawing.
        if (!glyph.renderable || color.a <= 0f) {
            return
        }

        val planeBounds = glyph.planeBounds ?: return
        val atlasBounds = glyph.atlasBounds ?: return

        // Plane bounds are em offsets from the pen and baseline, scaled to pixels. The atlas
        // bounds below are atlas pixels divided by the bitmap size; for example, a left edge of 64
        // in a 512-wide atlas gives u0 = 0.125.
        val x0 = penX + planeBounds.left * pixelsPerEm
        val y0 = baselineY + planeBounds.top * pixelsPerEm
        val x1 = penX + planeBounds.right * pixelsPerEm
        val y1 = baselineY + planeBounds.bottom * pixelsPerEm

        val atlasW = fontAtlas.bitmapWidth.toFloat()
        val atlasH = fontAtlas.bitmapHeight.toFloat()

        val u0 = atlasBounds.left / atlasW
        val v0 = atlasBounds.top / atlasH
        val u1 = atlasBounds.right / atlasW
        val v1 = atlasBounds.bottom / atlasH

        // The corners are written as (x0,y0), (x1,y0), (x1,y1), (x0,y1), which the indices
        // 0,1,2,2,3,0 split into two triangles. flip limits the upload to the 32 floats written.
        vertexScratch.clear()
        putVertex(x0, y0, u0, v0, color)
        putVertex(x1, y0, u1, v0, color)
        putVertex(x1, y1, u1, v1, color)
        putVertex(x0, y1, u0, v1, color)
        vertexScratch.flip()

        // The element buffer is recorded in the vertex array, so binding the vertex array is
        // enough for glDrawElements. Both bindings are left in place, and the canvas backend
        // restores the caller's bindings after all commands.
        GL33C.glBindVertexArray(vaoId)
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vboId)
        GL33C.glBufferSubData(GL33C.GL_ARRAY_BUFFER, 0L, vertexScratch)
        GL33C.glDrawElements(GL33C.GL_TRIANGLES, INDEX_COUNT, GL33C.GL_UNSIGNED_INT, 0L)
    }

    private fun putVertex(x: Float, y: Float, u: Float, v: Float, color: RgbaColor) {
        vertexScratch.put(x)
        vertexScratch.put(y)
        vertexScratch.put(u)
        vertexScratch.put(v)
        vertexScratch.put(color.r)
        vertexScratch.put(color.g)
        vertexScratch.put(color.b)
        vertexScratch.put(color.a)
    }

    override fun close() {
        GL33C.glDeleteBuffers(vboId)
        GL33C.glDeleteBuffers(eboId)
        GL33C.glDeleteVertexArrays(vaoId)
        GL33C.glDeleteTextures(textureId)
        shaderProgram.close()
    }

    companion object {
        private const val QUAD_VERTEX_COUNT = 4
        private const val VERTEX_STRIDE_FLOATS = 8
        private const val VERTEX_FLOAT_COUNT = QUAD_VERTEX_COUNT * VERTEX_STRIDE_FLOATS
        private const val VERTEX_STRIDE_BYTES = VERTEX_STRIDE_FLOATS * Float.SIZE_BYTES
        private const val VERTEX_BUFFER_BYTES = VERTEX_FLOAT_COUNT * Float.SIZE_BYTES
        private const val INDEX_COUNT = 6

        fun create(): GlMsdfTextRenderer {
            val atlas = FontManager.getInterAtlas()
                ?: error("Inter MSDF atlas is not loaded. Ensure FontManager.bootstrap() and atlas generation succeeded.")
            val shaderProgram = GlProgram.fromResources(
                "shaders/canvas/text.vert",
                "shaders/canvas/text.frag"
            )

            // Unpack state is saved, set so the bitmap is read as tightly packed width × height ×
            // 4 bytes, and restored after the upload.
            val textureId = GL33C.glGenTextures()
            val oldUnpackAlignment = GL33C.glGetInteger(GL33C.GL_UNPACK_ALIGNMENT)
            val oldUnpackRowLength = GL33C.glGetInteger(GL33C.GL_UNPACK_ROW_LENGTH)
            val oldUnpackSkipRows = GL33C.glGetInteger(GL33C.GL_UNPACK_SKIP_ROWS)
            val oldUnpackSkipPixels = GL33C.glGetInteger(GL33C.GL_UNPACK_SKIP_PIXELS)

            GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, 1)
            GL33C.glPixelStorei(GL33C.GL_UNPACK_ROW_LENGTH, 0)
            GL33C.glPixelStorei(GL33C.GL_UNPACK_SKIP_ROWS, 0)
            GL33C.glPixelStorei(GL33C.GL_UNPACK_SKIP_PIXELS, 0)

            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, textureId)
            // Upload the whole atlas bitmap regardless of the source buffer's position and limit.
            val atlasBuffer = atlas.bitmap.duplicate()
            atlasBuffer.clear()

            GL33C.glTexImage2D(
                GL33C.GL_TEXTURE_2D,
                0,
                GL33C.GL_RGBA8,
                atlas.bitmapWidth,
                atlas.bitmapHeight,
                0,
                GL33C.GL_RGBA,
                GL33C.GL_UNSIGNED_BYTE,
                atlasBuffer
            )
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR)
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR)
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE)
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE)
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_BASE_LEVEL, 0)
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAX_LEVEL, 0)
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0)
            GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, oldUnpackAlignment)
            GL33C.glPixelStorei(GL33C.GL_UNPACK_ROW_LENGTH, oldUnpackRowLength)
            GL33C.glPixelStorei(GL33C.GL_UNPACK_SKIP_ROWS, oldUnpackSkipRows)
            GL33C.glPixelStorei(GL33C.GL_UNPACK_SKIP_PIXELS, oldUnpackSkipPixels)

            val vaoId = GL33C.glGenVertexArrays()
            val vboId = GL33C.glGenBuffers()
            val eboId = GL33C.glGenBuffers()

            GL33C.glBindVertexArray(vaoId)
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vboId)
            // Allocates room for one quad (128 bytes) with no data; drawGlyph overwrites it for
            // each glyph.
            GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, VERTEX_BUFFER_BYTES.toLong(), GL33C.GL_DYNAMIC_DRAW)

            val indexData = BufferUtils.createIntBuffer(INDEX_COUNT)
            indexData.put(intArrayOf(0, 1, 2, 2, 3, 0))
            indexData.flip()
            // Bound while the vertex array is bound, so the vertex array keeps this binding after
            // create unbinds it.
            GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, eboId)
            GL33C.glBufferData(GL33C.GL_ELEMENT_ARRAY_BUFFER, indexData, GL33C.GL_STATIC_DRAW)

            GL33C.glEnableVertexAttribArray(0)
            // The stride is 32 bytes. Attribute 0 is the position at offset 0, attribute 1 the
            // texture coordinate at offset 8, and attribute 2 the RGBA color at offset 16,
            // matching the order in putVertex.
            GL33C.glVertexAttribPointer(0, 2, GL33C.GL_FLOAT, false, VERTEX_STRIDE_BYTES, 0L)
            GL33C.glEnableVertexAttribArray(1)
            GL33C.glVertexAttribPointer(1, 2, GL33C.GL_FLOAT, false, VERTEX_STRIDE_BYTES, (2 * Float.SIZE_BYTES).toLong())
            GL33C.glEnableVertexAttribArray(2)
            GL33C.glVertexAttribPointer(2, 4, GL33C.GL_FLOAT, false, VERTEX_STRIDE_BYTES, (4 * Float.SIZE_BYTES).toLong())

            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, 0)
            GL33C.glBindVertexArray(0)

            return GlMsdfTextRenderer(
                shaderProgram = shaderProgram,
                fontAtlas = atlas,
                textureId = textureId,
                vaoId = vaoId,
                vboId = vboId,
                eboId = eboId
            )
        }
    }
}
