/*
 * Checks LoggingUtil's channel switches: the core channel stays enabled whatever is disabled,
 * other channels report whether a call changed them, and malformed ids throw. The enabled channels
 * are reset after each test.
 */
package wtf.yoraudev.lumaris.util

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LoggingUtilTest {
    @AfterEach
    fun reset() = LoggingUtil.resetEnabledChannels()

    @Test
    fun `core cannot be disabled`() {
        // Surrounding spaces and upper case are accepted in the id, yet disabling core reports no
        // change.
        assertFalse(LoggingUtil.disableChannel(" CORE "))
        LoggingUtil.disableChannels(LoggingUtil.channel("core"))
        // Even an empty enabled set leaves core on.
        LoggingUtil.setEnabledChannels()

        assertTrue(LoggingUtil.isEnabled("core"))
    }

    @Test
    fun `channels can be enabled and disabled`() {
        val render = LoggingUtil.channel("render")
        assertFalse(LoggingUtil.isEnabled(render))

        // Ids match regardless of case, so the later lower-case enable reports no change.
        assertTrue(LoggingUtil.enableChannel("Render"))
        assertTrue(LoggingUtil.isEnabled(render))
        assertFalse(LoggingUtil.enableChannel("render"))

        assertTrue(LoggingUtil.disableChannel("render"))
        assertFalse(LoggingUtil.isEnabled(render))
        assertFalse(LoggingUtil.disableChannel("render"))
    }

    @Test
    fun `an invalid channel id is refused`() {
        // An inner space, a leading dash and a blank id are each refused.
        assertThrows<IllegalArgumentException> { LoggingUtil.channel("no spaces") }
        assertThrows<IllegalArgumentException> { LoggingUtil.enableChannel("-leading-dash") }
        assertThrows<IllegalArgumentException> { LoggingUtil.channel("  ") }
    }
}
