package wtf.yoraudev.lumaris.event

/**
 * Marks a listener method that [LumarisEventBus] registers: it takes exactly one [LumarisEvent]
 * and returns Unit.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class EventHandler(
    val priority: EventPriority = EventPriority.NORMAL,
    val receiveCancelled: Boolean = false,
)
