/*
 * Loads an MSDF font atlas through the game's resource manager and answers text width and line
 * height queries against it. One lock guards the atlas and the native bitmap buffer it wraps.
 * reload does nothing until bootstrap has run, while getInterAtlas loads lazily whenever no atlas
 * is held. FontAtlas turns em-based advances and kerning into pixels, using a fixed logical base
 * size times a caller scale. The bitmap memory is native and is freed explicitly on release or on
 * a failed load.
 */
package wtf.yoraudev.lumaris.manager

import java.nio.ByteBuffer

import kotlin.math.max

import net.minecraft.class_3300

import org.lwjgl.system.MemoryUtil

import wtf.yoraudev.lumaris.util.LoggingUtil
import wtf.yoraudev.lumaris.util.client.mc

object FontManager {
    internal val LOG_CHANNEL = LoggingUtil.channel("font")
    /**
     * Pixel size of one em at scale 1, passed to every FontAtlas as logicalBasePx.
     */
    private const val LOGICAL_BASE_TEXT_PX = 9f
    private val lock = Any()

    @Volatile
    private var bootstrapped = false

    /**
     * Native buffer owned here and freed with MemoryUtil.memFree; the atlas only borrows it.
     */
    private var atlasBitmapBuffer: ByteBuffer? = null
    private var atlas: FontAtlas? = null

    fun bootstrap() {
        synchronized(lock) {
            if (bootstrapped) return
            bootstrapped = true
            LoggingUtil.info(
                LOG_CHANNEL,
                "Font manager bootstrapped (Kotlin MSDF atlas load is deferred until resources are ready).",
            )
        }
    }

    /**
     * The load also releases, but releasing first guarantees no stale atlas remains if the
     * resource manager is unavailable.
     */
    fun reload() {
        synchronized(lock) {
            if (!bootstrapped) {
                LoggingUtil.warn(LOG_CHANNEL, "reload() ignored: font manager is not bootstrapped.")
                return
            }
            releaseLocked()
            loadInterLocked()
        }
    }

    fun shutdown() {
        synchronized(lock) {
            releaseLocked()
            bootstrapped = false
        }
    }

    /**
     * Returns null when loading fails; because a null atlas triggers a new load, each call
     * retries.
     */
    fun getInterAtlas(): FontAtlas? {
        synchronized(lock) {
            if (atlas == null) {
                loadInterLocked()
            }
            return atlas
        }
    }

    fun measureWidth(
        text: String,
        scale: Float = 1f,
    ): Float {
        // Empty text or a non-positive scale returns zero without touching the atlas, so no load
        // is triggered.
        if (text.isEmpty() || scale <= 0f) return 0f
        return getInterAtlas()?.measureWidth(text, scale) ?: 0f
    }

    fun lineHeight(scale: Float = 1f): Float {
        if (scale <= 0f) return 0f
        return getInterAtlas()?.lineHeightPx(scale) ?: 0f
    }

    private fun loadInterLocked() {
        // Without a resource manager, this returns and leaves the current state as it is.
        val resourceManager: class_3300 = mc.method_1478() ?: return
        releaseLocked()

        val generated = KotlinMsdfAtlasManager.generateInterAtlas(resourceManager)
        if (generated == null) {
            LoggingUtil.error(
                LOG_CHANNEL,
                "Kotlin MSDF atlas generation failed; font atlas unavailable.",
            )
            return
        }

        // Missing code points use the '?' glyph, else the first glyph in the map; with no glyphs,
        // the fresh bitmap is freed here because nothing owns it yet.
        val fallback =
            generated.glyphs['?'.code]
                ?: generated.glyphs.values.firstOrNull()
                ?: run {
                    MemoryUtil.memFree(generated.bitmap)
                    LoggingUtil.error(LOG_CHANNEL, "No glyphs were generated for Inter atlas.")
                    return
                }

        atlasBitmapBuffer = generated.bitmap
        atlas =
            FontAtlas(
                bitmap = generated.bitmap,
                bitmapWidth = generated.width,
                bitmapHeight = generated.height,
                distanceRangePx = generated.distanceRangePx,
                emSize = generated.emSize,
                lineHeightEm = generated.lineHeightEm,
                ascenderEm = generated.ascenderEm,
                yOriginTop = generated.yOriginTop,
                logicalBasePx = LOGICAL_BASE_TEXT_PX,
                glyphs = generated.glyphs,
                fallbackGlyph = fallback,
                kerningPairs = generated.kerningPairs,
            )

        LoggingUtil.info(
            LOG_CHANNEL,
            "Loaded Inter MSDF atlas from Kotlin generator (glyphs={}, atlas={}x{}, pxRange={}, logicalBasePx={}).",
            generated.glyphs.size,
            generated.width,
            generated.height,
            generated.distanceRangePx,
            LOGICAL_BASE_TEXT_PX,
        )
    }

    /**
     * Clears the atlas before freeing the buffer; with nothing held, this does nothing.
     */
    private fun releaseLocked() {
        atlas = null
        atlasBitmapBuffer?.let { MemoryUtil.memFree(it) }
        atlasBitmapBuffer = null
    }

    // Packs the left code point into the high and the right one into the low 32 bits.
    private fun kerningKey(
        leftCodePoint: Int,
        rightCodePoint: Int,
    ): Long = (leftCodePoint.toLong() shl 32) xor (rightCodePoint.toLong() and 0xFFFF_FFFFL)

    data class Bounds(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
    )

    /**
     * Advance is in ems; glyphs lacking plane or atlas bounds still advance but are not
     * renderable.
     */
    data class GlyphMetrics(
        val codePoint: Int,
        val advanceEm: Float,
        val planeBounds: Bounds?,
        val atlasBounds: Bounds?,
    ) {
        val renderable: Boolean
            get() = planeBounds != null && atlasBounds != null
    }

    class FontAtlas(
        val bitmap: ByteBuffer,
        val bitmapWidth: Int,
        val bitmapHeight: Int,
        val distanceRangePx: Float,
        private val emSize: Float,
        private val lineHeightEm: Float,
        private val ascenderEm: Float,
        private val yOriginTop: Boolean,
        private val logicalBasePx: Float,
        private val glyphs: Map<Int, GlyphMetrics>,
        val fallbackGlyph: GlyphMetrics,
        private val kerningPairs: Map<Long, Float>,
    ) {
        fun glyph(codePoint: Int): GlyphMetrics = glyphs[codePoint] ?: fallbackGlyph

        fun kerning(
            leftCodePoint: Int,
            rightCodePoint: Int,
        ): Float {
            if (leftCodePoint <= 0 || rightCodePoint <= 0) return 0f
            return kerningPairs[kerningKey(leftCodePoint, rightCodePoint)] ?: 0f
        }

        fun pixelsPerEm(scale: Float): Float {
            if (scale <= 0f) return 0f
            // Example: base 9, emSize 1 and scale 2 give 9 / 1 * 2 = 18 pixels per em.
            return logicalBasePx / emSize * scale
        }

        fun baselineOffsetPx(scale: Float): Float {
            val pxPerEm = pixelsPerEm(scale)
            return if (yOriginTop) -ascenderEm * pxPerEm else ascenderEm * pxPerEm
        }

        fun lineHeightPx(scale: Float): Float {
            if (scale <= 0f) return 0f
            return lineHeightEm * pixelsPerEm(scale)
        }

        /**
         * Returns the widest line in pixels; newlines split lines and add no width.
         */
        fun measureWidth(
            text: String,
            scale: Float,
        ): Float {
            if (text.isEmpty() || scale <= 0f) return 0f
            val pxPerEm = pixelsPerEm(scale)
            var width = 0f
            var maxLineWidth = 0f
            var index = 0
            while (index < text.length) {
                val codePoint = text.codePointAt(index)
                // Steps by one or two chars, so a surrogate pair counts as one code point.
                index += Character.charCount(codePoint)
                if (codePoint == '\n'.code) {
                    maxLineWidth = max(maxLineWidth, width)
                    width = 0f
                    continue
                }

                val glyph = glyph(codePoint)
                val nextCodePoint =
                    if (index < text.length) text.codePointAt(index) else -1
                val kerning =
                    if (nextCodePoint != -1 && nextCodePoint != '\n'.code) {
                        kerning(codePoint, nextCodePoint)
                    } else {
                        0f
                    }
                // Example: 0.5 em advances at 9 px per em give 4.5 px per glyph, so "ab\nc"
                // without kerning measures max(9, 4.5) = 9.
                width += (glyph.advanceEm + kerning) * pxPerEm
            }
            return max(maxLineWidth, width)
        }
    }
}
