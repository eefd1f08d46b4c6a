/*
 * Holds a color as four floats, each checked on construction to lie in [0, 1].
 */
package wtf.yoraudev.lumaris.renderer.canvas

data class RgbaColor(
    val r: Float,
    val g: Float,
    val b: Float,
    val a: Float,
) {
    init {
        require(r in 0f..1f) { "r must be in [0, 1], got $r" }
        require(g in 0f..1f) { "g must be in [0, 1], got $g" }
        require(b in 0f..1f) { "b must be in [0, 1], got $b" }
        require(a in 0f..1f) { "a must be in [0, 1], got $a" }
    }

    companion object {
        val WHITE = RgbaColor(1f, 1f, 1f, 1f)

        /**
         * Unpacks the int as alpha, red, green and blue bytes from high to low, so 0x80FF0000
         * gives r=1, g=0, b=0 and a≈0.502.
         */
        fun fromArgb(argb: Int): RgbaColor = RgbaColor(
            r = ((argb ushr 16) and 0xFF) / 255f,
            g = ((argb ushr 8) and 0xFF) / 255f,
            b = (argb and 0xFF) / 255f,
            a = ((argb ushr 24) and 0xFF) / 255f,
        )
    }
}
