/*
 * Builds a 1024x1024 RGBA distance-field font atlas from a bundled TTF and a charset file of hex
 * code-point ranges, and returns it with per-glyph metrics in em units. generateInterAtlas reads
 * both resources, parses the ranges and turns each code point into a GlyphRaster through
 * buildGlyphRaster. buildGlyphRaster fills the outline into a padded grayscale image, thresholds
 * it and passes the mask to buildMonochromeMsdf. That method runs the two-pass squared distance
 * transform (edt2d over edt1d) once toward inside pixels and once toward outside pixels, then
 * encodes the signed difference. Rendered tiles are shelf-packed tallest first into one byte
 * array, which is copied into an off-heap buffer; read, font-load and overflow failures are logged
 * and yield null.
 */
package wtf.yoraudev.lumaris.manager

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.font.FontRenderContext
import java.awt.font.GlyphVector
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.sqrt

import net.minecraft.class_2960
import net.minecraft.class_3300

import org.lwjgl.system.MemoryUtil

import wtf.yoraudev.lumaris.util.LoggingUtil

/**
 * Generates the Inter MSDF atlas in Kotlin.
 *
 * - Rasterizes each glyph of the TTF into a thresholded coverage mask (AWT/TTF rasterization)
 * - Builds a monochrome distance field from that mask and stores the same value in R/G/B
 * - Packs glyph tiles into a single RGBA atlas texture (A=255)
 */
object KotlinMsdfAtlasManager {
    internal val LOG_CHANNEL = LoggingUtil.channel("font-msdf")

    /**
     * Both paths are resolved under the "lumaris" namespace by readResourceBytes and
     * readResourceText.
     */
    private const val FONT_RESOURCE_PATH: String = "fonts/inter.ttf"
    private const val CHARSET_RESOURCE_PATH: String = "fonts/inter_charset.txt"

    private const val ATLAS_WIDTH: Int = 1024
    private const val ATLAS_HEIGHT: Int = 1024

    /**
     * Pixel size the font is rasterized at; every em value below is a pixel value divided by this,
     * so 36 px becomes 1.0 em.
     */
    private const val FONT_SAMPLE_PX: Float = 36f
    /**
     * Signed distances are mapped from -6..+6 px onto the 0..255 byte range, and the same value is
     * reported as distanceRangePx.
     */
    private const val PX_RANGE: Float = 6f

    /**
     * Margin added on all four sides of each glyph's outline bounds; because it exceeds PX_RANGE,
     * pixels on the tile border sit more than 6 px outside the outline and encode 0.
     */
    private const val GLYPH_PADDING_PX: Float = 8f
    /**
     * Empty pixel gap left between neighbouring tiles, both within a row and between rows.
     */
    private const val GLYPH_SPACING_PX: Int = 1

    private const val Y_ORIGIN_TOP: Boolean = true

    /**
     * Squared-distance value for pixels that are not sources in the distance transform, large
     * enough that any real source parabola wins over it.
     */
    private const val INF: Float = 1.0e20f

    /**
     * Result handed to the caller: bitmap is a flipped off-heap RGBA buffer of width*height*4
     * bytes, glyphs holds every parsed code point (renderable or not), and kerningPairs is always
     * empty from this generator.
     */
    data class GeneratedAtlas(
        val bitmap: ByteBuffer,
        val width: Int,
        val height: Int,
        val distanceRangePx: Float,
        val emSize: Float,
        val lineHeightEm: Float,
        val ascenderEm: Float,
        val yOriginTop: Boolean,
        val glyphs: Map<Int, FontManager.GlyphMetrics>,
        val kerningPairs: Map<Long, Float>,
    )

    /**
     * Returns null on any logged failure; on success the caller owns the bitmap buffer, which
     * comes from MemoryUtil.memAlloc and is not freed here, so it must later be released with
     * MemoryUtil.memFree.
     */
    fun generateInterAtlas(resourceManager: class_3300): GeneratedAtlas? {
        val ttfBytes = readResourceBytes(resourceManager, FONT_RESOURCE_PATH) ?: return null
        val charsetText = readResourceText(resourceManager, CHARSET_RESOURCE_PATH) ?: return null
        val codePoints = parseCharsetCodePoints(charsetText)
        if (codePoints.isEmpty()) {
            LoggingUtil.error(LOG_CHANNEL, "Parsed charset is empty; cannot generate atlas.")
            return null
        }

        val font = runCatching {
            // The font is derived at FONT_SAMPLE_PX so glyph vectors and line metrics are measured
            // directly in sample pixels.
            Font.createFont(Font.TRUETYPE_FONT, ttfBytes.inputStream()).deriveFont(Font.PLAIN, FONT_SAMPLE_PX)
        }.getOrElse { throwable ->
            LoggingUtil.error(LOG_CHANNEL, throwable, "Failed to load Inter TTF from resources.")
            return null
        }

        /**
         * Identity transform with antialiasing and fractional metrics on, so advances keep
         * sub-pixel precision before conversion to em.
         */
        val frc = FontRenderContext(AffineTransform(), true, true)
        /**
         * Ascent and height of this sample string set the line box; ascent is later added to each
         * glyph's baseline-relative outline so plane bounds are measured from the top of the line.
         */
        val lineMetrics = font.getLineMetrics("Hg", frc)
        val lineAscentPx = lineMetrics.ascent
        val lineHeightPx = lineMetrics.height

        val rasters = ArrayList<GlyphRaster>(codePoints.size)
        for (cp in codePoints) {
            rasters += buildGlyphRaster(font, frc, cp, lineAscentPx)
        }

        val atlasRgba = ByteArray(ATLAS_WIDTH * ATLAS_HEIGHT * 4)
        val glyphs = HashMap<Int, FontManager.GlyphMetrics>(rasters.size)

        // Glyphs without a distance field only contribute their advance.
        for (raster in rasters) {
            // Skips glyphs that have a field; renderable glyphs get their metrics in the packing
            // loop, so each code point ends up with exactly one entry.
            if (raster.sdfRgba != null && raster.planeBoundsEm != null) continue
            glyphs[raster.codePoint] = FontManager.GlyphMetrics(
                codePoint = raster.codePoint,
                advanceEm = raster.advanceEm,
                planeBounds = null,
                atlasBounds = null,
            )
        }

        var penX = 0
        var penY = 0
        var rowHeight = 0

        // Pack bigger glyphs first to reduce fragmentation.
        val packList = rasters
            .asSequence()
            .filter { it.sdfRgba != null && it.planeBoundsEm != null }
            .sortedByDescending { it.bitmapHeight }
            .toList()

        for (raster in packList) {
            val w = raster.bitmapWidth
            val h = raster.bitmapHeight
            if (w <= 0 || h <= 0) {
                glyphs[raster.codePoint] = FontManager.GlyphMetrics(
                    codePoint = raster.codePoint,
                    advanceEm = raster.advanceEm,
                    planeBounds = null,
                    atlasBounds = null,
                )
                continue
            }

            // Shelf wrap, e.g. penX=1000 and w=30 gives 1030 > 1024, so the tile moves to x=0 on a
            // new row at penY + rowHeight + 1.
            if (penX + w > ATLAS_WIDTH) {
                penX = 0
                penY += rowHeight + GLYPH_SPACING_PX
                rowHeight = 0
            }
            // Checked after a possible wrap, so overflow means the tile does not fit below the
            // last shelf; the whole atlas is abandoned rather than returned partially.
            if (penY + h > ATLAS_HEIGHT) {
                LoggingUtil.error(
                    LOG_CHANNEL,
                    "Atlas overflow at codePoint U+{} (atlas={}x{}).",
                    raster.codePoint.toString(16).uppercase(),
                    ATLAS_WIDTH,
                    ATLAS_HEIGHT,
                )
                return null
            }

            copyGlyphIntoAtlas(
                atlasRgba = atlasRgba,
                atlasWidth = ATLAS_WIDTH,
                glyphRgba = raster.sdfRgba!!,
                glyphWidth = w,
                glyphHeight = h,
                dstX = penX,
                dstY = penY,
            )

            // Atlas bounds are in texel units with y growing downward: the field named bottom
            // receives penY and top receives penY+h.
            glyphs[raster.codePoint] = FontManager.GlyphMetrics(
                codePoint = raster.codePoint,
                advanceEm = raster.advanceEm,
                planeBounds = raster.planeBoundsEm,
                atlasBounds = FontManager.Bounds(
                    left = penX.toFloat(),
                    bottom = penY.toFloat(),
                    right = (penX + w).toFloat(),
                    top = (penY + h).toFloat(),
                ),
            )

            // Advances past this tile plus the spacing gap; rowHeight keeps the tallest tile of
            // the current shelf for the next wrap.
            penX += w + GLYPH_SPACING_PX
            rowHeight = max(rowHeight, h)
        }

        /**
         * Copies the heap array into native memory; flip resets the position to 0 and the limit to
         * the byte count so the buffer can be read from the start.
         */
        val atlasBuffer = MemoryUtil.memAlloc(atlasRgba.size)
        atlasBuffer.put(atlasRgba)
        atlasBuffer.flip()

        /**
         * Line height in em, e.g. a 43.2 px line height at 36 px sampling gives 1.2 em.
         */
        val lineHeightEm = lineHeightPx / FONT_SAMPLE_PX
        // Plane bounds already include the line ascent, so no extra ascender offset is applied.
        val ascenderEm = 0f

        LoggingUtil.info(
            LOG_CHANNEL,
            "Generated Kotlin MSDF atlas (glyphs={}, renderable={}, atlas={}x{}, pxRange={}).",
            glyphs.size,
            packList.size,
            ATLAS_WIDTH,
            ATLAS_HEIGHT,
            PX_RANGE,
        )

        return GeneratedAtlas(
            bitmap = atlasBuffer,
            width = ATLAS_WIDTH,
            height = ATLAS_HEIGHT,
            distanceRangePx = PX_RANGE,
            emSize = 1.0f,
            lineHeightEm = lineHeightEm,
            ascenderEm = ascenderEm,
            yOriginTop = Y_ORIGIN_TOP,
            glyphs = glyphs,
            kerningPairs = emptyMap(),
        )
    }

    /**
     * Per-code-point intermediate; sdfRgba and planeBoundsEm are null together with zero bitmap
     * sizes when the glyph has nothing to draw.
     */
    private data class GlyphRaster(
        val codePoint: Int,
        val advanceEm: Float,
        val planeBoundsEm: FontManager.Bounds?,
        val sdfRgba: ByteArray?,
        val bitmapWidth: Int,
        val bitmapHeight: Int,
    )

    /**
     * Produces the padded tile, its distance field and its plane bounds in em, measured from the
     * top of the line with y growing downward.
     */
    private fun buildGlyphRaster(
        font: Font,
        frc: FontRenderContext,
        codePoint: Int,
        lineAscentPx: Float,
    ): GlyphRaster {
        val text = String(Character.toChars(codePoint))
        val glyphVector: GlyphVector = font.layoutGlyphVector(frc, text.toCharArray(), 0, text.length, Font.LAYOUT_LEFT_TO_RIGHT)

        /**
         * The position after the last glyph in the vector is the total advance, which also covers
         * code points that map to several glyphs.
         */
        val advancePx = glyphVector.getGlyphPosition(glyphVector.numGlyphs).x.toFloat()
        val advanceEm = advancePx / FONT_SAMPLE_PX

        val visualBounds = glyphVector.getOutline().bounds2D
        /**
         * Whitespace and empty outlines keep only their advance and are never packed.
         */
        if (visualBounds.width <= 0.001 || visualBounds.height <= 0.001) {
            return GlyphRaster(
                codePoint = codePoint,
                advanceEm = advanceEm,
                planeBoundsEm = null,
                sdfRgba = null,
                bitmapWidth = 0,
                bitmapHeight = 0,
            )
        }

        val left = (visualBounds.x.toFloat() - GLYPH_PADDING_PX)
        /**
         * visualBounds.y is relative to the baseline and negative above it, so adding the ascent
         * shifts it into line-top coordinates; e.g. ascent 35 and y=-26 give top = 35 - 26 - 8 =
         * 1.
         */
        val top = (lineAscentPx + visualBounds.y.toFloat() - GLYPH_PADDING_PX)
        val right = ((visualBounds.x + visualBounds.width).toFloat() + GLYPH_PADDING_PX)
        val bottom = ((lineAscentPx + visualBounds.y + visualBounds.height).toFloat() + GLYPH_PADDING_PX)

        /**
         * Tile size is the outline size plus 16 px of padding, rounded up and at least 1 so the
         * distance passes always have one element.
         */
        val bitmapWidth = ceil(right - left).toInt().coerceAtLeast(1)
        val bitmapHeight = ceil(bottom - top).toInt().coerceAtLeast(1)

        val image = BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_BYTE_GRAY)
        val g2 = image.createGraphics()
        g2.color = Color.WHITE
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        /**
         * Shifts the outline so its top-left bounds corner lands at (8, 8) in the image, keeping
         * the padding empty on every side.
         */
        g2.translate(-left.toDouble(), (lineAscentPx - top).toDouble())
        g2.fill(glyphVector.outline)
        g2.dispose()

        // Thresholded inside mask.
        val insideMask = BooleanArray(bitmapWidth * bitmapHeight)
        var insideCount = 0
        val raster = image.raster
        for (y in 0 until bitmapHeight) {
            for (x in 0 until bitmapWidth) {
                val idx = y * bitmapWidth + x
                val alpha = raster.getSample(x, y, 0)
                // White fill gives full coverage 255, so a pixel counts as inside when antialiased
                // coverage is at least about half.
                val inside = alpha >= 128
                insideMask[idx] = inside
                if (inside) insideCount++
            }
        }
        /**
         * Very thin shapes can have outline bounds yet no pixel reaching the threshold; they are
         * treated like whitespace.
         */
        if (insideCount == 0) {
            return GlyphRaster(
                codePoint = codePoint,
                advanceEm = advanceEm,
                planeBoundsEm = null,
                sdfRgba = null,
                bitmapWidth = 0,
                bitmapHeight = 0,
            )
        }

        val sdfRgba = buildMonochromeMsdf(
            insideMask = insideMask,
            width = bitmapWidth,
            height = bitmapHeight,
            pxRange = PX_RANGE,
        )

        /**
         * Divides the pixel box by the sample size; the em box keeps the padding, so it lines up
         * with the full tile in the atlas.
         */
        val planeLeftEm = left / FONT_SAMPLE_PX
        val planeTopEm = top / FONT_SAMPLE_PX
        val planeRightEm = right / FONT_SAMPLE_PX
        val planeBottomEm = bottom / FONT_SAMPLE_PX

        return GlyphRaster(
            codePoint = codePoint,
            advanceEm = advanceEm,
            planeBoundsEm = FontManager.Bounds(
                left = planeLeftEm,
                bottom = planeTopEm,
                right = planeRightEm,
                top = planeBottomEm,
            ),
            sdfRgba = sdfRgba,
            bitmapWidth = bitmapWidth,
            bitmapHeight = bitmapHeight,
        )
    }

    /**
     * Returns width*height RGBA bytes, where 128 and above means inside the shape and values fall
     * off linearly over PX_RANGE pixels on either side of the edge.
     */
    private fun buildMonochromeMsdf(
        insideMask: BooleanArray,
        width: Int,
        height: Int,
        pxRange: Float,
    ): ByteArray {
        // Compute signed distances to the edge using a simple exact EDT for inside/outside.
        val distToInside = distanceTransform(insideMask, width, height, targetInside = true)
        // distToOutside holds, for each pixel, the squared distance to the nearest outside pixel,
        // which is 0 for outside pixels; distToInside is the reverse.
        val distToOutside = distanceTransform(insideMask, width, height, targetInside = false)

        val out = ByteArray(width * height * 4)
        var o = 0
        for (i in insideMask.indices) {
            // Exactly one of the two terms is zero for any pixel, so sd is positive inside and
            // negative outside, and its magnitude is at least 1.
            val sd = sqrt(distToOutside[i]) - sqrt(distToInside[i])
            // Map [-pxRange, +pxRange] to [0, 1]
            val normalized = 0.5f + sd / (2f * pxRange)
            // Example: sd=3 gives 0.5 + 3/12 = 0.75, then 0.75*255 + 0.5 = 191.75, stored as 191;
            // sd of 6 or more saturates at 255, and -6 or less at 0.
            val clamped = normalized.coerceIn(0f, 1f)
            val byte = (clamped * 255f + 0.5f).toInt().coerceIn(0, 255).toByte()
            // Store the same scalar field in R/G/B.
            out[o++] = byte
            out[o++] = byte
            out[o++] = byte
            out[o++] = 0xFF.toByte()
        }
        return out
    }

    /**
     * Source pixels are those whose mask value equals targetInside; the result is squared
     * Euclidean distance in pixels.
     */
    private fun distanceTransform(
        insideMask: BooleanArray,
        width: Int,
        height: Int,
        targetInside: Boolean,
    ): FloatArray {
        // Exact EDT (Felzenszwalb & Huttenlocher) on a 2D grid with a binary source set.
        val f = FloatArray(width * height)
        for (i in insideMask.indices) {
            f[i] = if (insideMask[i] == targetInside) 0f else INF
        }
        return edt2d(f, width, height)
    }

    /**
     * Separable transform: a 1D pass down each column, then a 1D pass along each row of that
     * result, gives the exact squared 2D distance.
     */
    private fun edt2d(f: FloatArray, width: Int, height: Int): FloatArray {
        val temp = FloatArray(width * height)
        // The scratch buffers are sized to the longer side so they can be reused by both passes;
        // only the first n entries are read each time.
        val column = FloatArray(max(width, height))
        val dt = FloatArray(max(width, height))

        // Transform columns
        for (x in 0 until width) {
            for (y in 0 until height) {
                column[y] = f[y * width + x]
            }
            edt1d(column, n = height, out = dt)
            for (y in 0 until height) {
                temp[y * width + x] = dt[y]
            }
        }

        // Transform rows
        val out = FloatArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                column[x] = temp[y * width + x]
            }
            edt1d(column, n = width, out = dt)
            for (x in 0 until width) {
                out[y * width + x] = dt[x]
            }
        }
        return out
    }

    /**
     * Computes the lower envelope of parabolas rooted at each index with height input[i], writing
     * the squared distance for each position into out.
     */
    private fun edt1d(input: FloatArray, n: Int, out: FloatArray) {
        // v lists the roots of the parabolas currently in the envelope, and z[i]..z[i+1] is the
        // range where v[i] is lowest; k is the index of the last envelope parabola.
        val v = IntArray(n)
        val z = FloatArray(n + 1)
        var k = 0
        v[0] = 0
        z[0] = Float.NEGATIVE_INFINITY
        z[1] = Float.POSITIVE_INFINITY

        for (q in 1 until n) {
            var s = intersection(input, q, v[k])
            // The new parabola hides the last one wherever their crossing lies left of that one's
            // range start, so envelope entries are popped until it does not; z[0] at negative
            // infinity stops the loop at index 0.
            while (s <= z[k]) {
                k--
                s = intersection(input, q, v[k])
            }
            k++
            v[k] = q
            z[k] = s
            z[k + 1] = Float.POSITIVE_INFINITY
        }

        var j = 0
        // q only increases, so j scans the envelope ranges once, giving linear time overall.
        for (q in 0 until n) {
            while (z[j + 1] < q) {
                j++
            }
            val dx = q - v[j]
            // Squared horizontal offset plus the height carried over from the input, which after
            // the column pass is the squared vertical distance.
            out[q] = (dx * dx) + input[v[j]]
        }
    }

    /**
     * Position where the parabolas rooted at q and v cross; callers always pass v < q, so the
     * divisor is never zero.
     */
    private fun intersection(input: FloatArray, q: Int, v: Int): Float {
        val qSq = q * q
        val vSq = v * v
        return ((input[q] + qSq) - (input[v] + vSq)) / (2f * (q - v))
    }

    /**
     * The glyph rows are contiguous while atlas rows are ATLAS_WIDTH*4 bytes apart, so the copy
     * proceeds one row at a time; the caller checks that the tile fits.
     */
    private fun copyGlyphIntoAtlas(
        atlasRgba: ByteArray,
        atlasWidth: Int,
        glyphRgba: ByteArray,
        glyphWidth: Int,
        glyphHeight: Int,
        dstX: Int,
        dstY: Int,
    ) {
        for (y in 0 until glyphHeight) {
            val dstRow = ((dstY + y) * atlasWidth + dstX) * 4
            val srcRow = (y * glyphWidth) * 4
            glyphRgba.copyInto(
                destination = atlasRgba,
                destinationOffset = dstRow,
                startIndex = srcRow,
                endIndex = srcRow + glyphWidth * 4,
            )
        }
    }

    /**
     * Accepts bracketed ranges such as "[0x41, 0x43]", which adds 0x41, 0x42 and 0x43 inclusively;
     * any text outside the brackets is ignored.
     */
    private fun parseCharsetCodePoints(charsetText: String): IntArray {
        val ranges = charsetRangeRegex.findAll(charsetText)
        // The linked set drops duplicates from overlapping ranges and keeps the order in which
        // code points were first seen.
        val cps = LinkedHashSet<Int>()
        for (m in ranges) {
            val start = m.groupValues[1].toInt(16)
            val end = m.groupValues[2].toInt(16)
            // Reversed ranges are skipped rather than swapped.
            if (start > end) continue
            for (cp in start..end) cps.add(cp)
        }
        if (cps.isEmpty()) {
            // Safe fallback: basic ASCII.
            for (cp in 0x20..0x7E) cps.add(cp)
        }
        // Never empty, because the fallback adds the 95 code points from space through tilde.
        return cps.toIntArray()
    }

    private val charsetRangeRegex = Regex("""\[\s*0x([0-9A-Fa-f]+)\s*,\s*0x([0-9A-Fa-f]+)\s*]""")

    /**
     * Read errors are logged and mapped to null, and an empty file is also returned as null so the
     * caller stops.
     */
    private fun readResourceBytes(resourceManager: class_3300, path: String): ByteArray? {
        val id = class_2960.method_60655("lumaris", path)
        val result = runCatching {
            resourceManager.open(id).use { stream -> stream.readAllBytes() }
        }
        result.onFailure { throwable ->
            LoggingUtil.error(LOG_CHANNEL, throwable, "Failed to read resource '{}'.", id)
        }
        return result.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    private fun readResourceText(resourceManager: class_3300, path: String): String? {
        val id = class_2960.method_60655("lumaris", path)
        val result = runCatching {
            resourceManager.openAsReader(id).use { reader -> reader.readText() }
        }
        result.onFailure { throwable ->
            LoggingUtil.error(LOG_CHANNEL, throwable, "Failed to read resource text '{}'.", id)
        }
        // Blank text is treated like a missing resource.
        return result.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
