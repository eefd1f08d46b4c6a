/*
 * Checks the font against the shipped resources: one test checks the atlas's glyph coverage, and
 * the other checks FontManager's measurements.
 */
package wtf.yoraudev.lumaris.manager

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.system.MemoryUtil
import wtf.yoraudev.lumaris.TestClient

class FontAtlasTest {
    @Test
    fun `the atlas from the shipped resources has a glyph for each code point of the charset`() {
        val atlas = KotlinMsdfAtlasManager.generateInterAtlas(TestClient.start().method_1478())!!
        try {
            // Printable ASCII plus the upper half of Latin-1, 95 and 96 code points; every one
            // needs a glyph, and letters and digits must also be renderable.
            val charset = (0x20..0x7E) + (0xA0..0xFF)
            assertEquals(emptyList<Int>(), charset.filter { it !in atlas.glyphs })
            assertTrue(charset.filter { it.toChar().isLetterOrDigit() }.all { atlas.glyphs.getValue(it).renderable })
        } finally {
            // The atlas bitmap is freed by hand, in finally, so that a failed assertion does not
            // leak it.
            MemoryUtil.memFree(atlas.bitmap)
        }
    }

    @Test
    fun `an unknown code point measures as a question mark and lines measure as the widest`() {
        TestClient.start()

        assertTrue(FontManager.measureWidth("?") > 0f)
        assertEquals(FontManager.measureWidth("?", 2f), FontManager.measureWidth("\u4E2D", 2f))
        assertEquals(FontManager.measureWidth("ab"), FontManager.measureWidth("ab\nc"))
        assertEquals(FontManager.measureWidth("wide"), FontManager.measureWidth("c\nwide"))
    }
}
