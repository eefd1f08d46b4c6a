package wtf.yoraudev.lumaris.event

/**
 * Global event bus singleton used by Lumaris.
 */
object LumarisEvents {
    /**
     * One process-wide bus. clear() here removes every component's listeners, not just the
     * caller's.
     */
    val BUS = LumarisEventBus()

    /**
     * Registers [listener] for this global event bus.
     */
    fun register(listener: Any): Int = BUS.register(listener)

    /**
     * Unregisters [listener] from this global event bus.
     */
    fun unregister(listener: Any): Int = BUS.unregister(listener)

    /**
     * Posts [event] to this global event bus.
     */
    fun post(event: LumarisEvent) = BUS.post(event)

    /**
     * Removes all listeners/handlers from this global event bus.
     */
    fun clear() = BUS.clear()
}
