/*
 * Tests the global LumarisEvents bus by registering anonymous or inner listener objects, posting a
 * Ping and comparing the names the handlers recorded. Every handler appends to the shared calls
 * list, and clearBus empties the bus after each test so registrations never carry into the next
 * case. The cases cover priority order, cancellation, unregistering, a throwing handler,
 * overridden handlers and refused signatures.
 */
package wtf.yoraudev.lumaris.event

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LumarisEventBusTest {
    /**
     * Ping's supertypes let handlers declared on Ping, its abstract parent,
     * CancellableLumarisEvent or LumarisEvent all receive the same posted event.
     */
    private class Ping : AbstractCancellableLumarisEvent()

    /**
     * Records handler runs in the order they happen; each test's assertion compares against this
     * exact sequence.
     */
    private val calls = mutableListOf<String>()

    /**
     * LumarisEvents is a single shared object, so without clearing, handlers from one test would
     * also fire in later tests.
     */
    @AfterEach
    fun clearBus() = LumarisEvents.clear()

    @Test
    fun `handlers run by priority, then in order of registration`() {
        LumarisEvents.register(object {
            @EventHandler(priority = EventPriority.LOW)
            fun first(event: Ping) { calls += "first" }

            @EventHandler(priority = EventPriority.HIGHEST)
            fun highest(event: Ping) { calls += "highest" }
        })
        // Equal priorities across the event's supertypes, whose handler lists the bus merges.
        LumarisEvents.register(object {
            @EventHandler(priority = EventPriority.LOW)
            fun second(event: LumarisEvent) { calls += "second" }
        })
        LumarisEvents.register(object {
            @EventHandler(priority = EventPriority.LOW)
            fun third(event: CancellableLumarisEvent) { calls += "third" }

            @EventHandler
            fun normal(event: AbstractCancellableLumarisEvent) { calls += "normal" }
        })
        LumarisEvents.register(object {
            @EventHandler(priority = EventPriority.LOW)
            fun fourth(event: AbstractCancellableLumarisEvent) { calls += "fourth" }
        })

        LumarisEvents.post(Ping())

        /**
         * Trace: highest runs first, then normal at the default priority, then the four LOW
         * handlers in the order their listeners were registered, even though each one listens on a
         * different type.
         */
        assertEquals(listOf("highest", "normal", "first", "second", "third", "fourth"), calls)
    }

    @Test
    fun `a cancelled event reaches only handlers that receive cancelled events`() {
        LumarisEvents.register(object {
            @EventHandler(priority = EventPriority.HIGH)
            fun cancel(event: Ping) { event.cancelled = true }

            @EventHandler
            fun skipped(event: Ping) { calls += "skipped" }

            @EventHandler(priority = EventPriority.MONITOR, receiveCancelled = true)
            fun monitor(event: Ping) { calls += "monitor" }
        })

        LumarisEvents.post(Ping())

        assertEquals(listOf("monitor"), calls)
    }

    @Test
    fun `unregistering removes the listener's handlers`() {
        val listener = object {
            @EventHandler
            fun on(event: Ping) { calls += "on" }
        }
        LumarisEvents.register(listener)

        // unregister returns the number of handlers it removed, here the single on method.
        assertEquals(1, LumarisEvents.unregister(listener))
        LumarisEvents.post(Ping())

        assertEquals(emptyList<String>(), calls)
    }

    @Test
    fun `a handler that throws does not stop the others`() {
        LumarisEvents.register(object {
            @EventHandler(priority = EventPriority.HIGH)
            fun fail(event: Ping): Unit = error("handler failure")

            @EventHandler
            fun after(event: Ping) { calls += "after" }
        })

        LumarisEvents.post(Ping())

        assertEquals(listOf("after"), calls)
    }

    private open inner class Base {
        @EventHandler
        open fun on(event: Ping) { calls += "base" }
    }

    private inner class Override : Base() {
        @EventHandler
        override fun on(event: Ping) { calls += "override" }
    }

    @Test
    fun `an annotated override runs once in place of the handler it overrides`() {
        // The count is 1 because the override takes the place of Base.on instead of adding a
        // second handler.
        assertEquals(1, LumarisEvents.register(Override()))
        LumarisEvents.post(Ping())

        assertEquals(listOf("override"), calls)
    }

    /** Listeners with the same key are one listener to the bus, whatever their class. */
    private abstract class Keyed(val key: String) {
        override fun equals(other: Any?) = other is Keyed && other.key == key
        override fun hashCode() = key.hashCode()
    }

    private inner class Good : Keyed("listener") {
        @EventHandler
        fun on(event: Ping) { calls += "good" }
    }

    /**
     * Shares Good's key, so the bus treats it as the same listener that is already registered.
     */
    private class BadSignature : Keyed("listener") {
        @EventHandler
        fun on(event: Ping, extra: Int) = Unit
    }

    @Test
    fun `a bad handler signature is refused and the earlier handlers stay`() {
        LumarisEvents.register(Good())

        // The refused registration must leave the handlers stored for the equal Good listener in
        // place, so the post still reaches good.
        assertThrows<IllegalArgumentException> { LumarisEvents.register(BadSignature()) }
        LumarisEvents.post(Ping())

        assertEquals(listOf("good"), calls)
    }
}
