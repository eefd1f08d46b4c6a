package wtf.yoraudev.lumaris.event

/**
 * Controls ordering among listeners for the same event type.
 * Higher numeric [level] numbers execute earlier.
 */
enum class EventPriority(val level: Int) {
    /**
     * Runs first.
     */
    HIGHEST(500),

    /**
     * Runs before [NORMAL] and after [HIGHEST].
     */
    HIGH(400),

    /**
     * Default priority.
     */
    NORMAL(300),

    /**
     * Runs after [NORMAL].
     */
    LOW(200),

    /**
     * Runs before [MONITOR].
     */
    LOWEST(100),

    /**
     * Runs last.
     */
    MONITOR(0),
}
