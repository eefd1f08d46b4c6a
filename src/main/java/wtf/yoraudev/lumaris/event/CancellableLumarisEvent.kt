package wtf.yoraudev.lumaris.event

/**
 * Event that can be cancelled; once cancelled, only handlers with receiveCancelled = true still receive it.
 */
interface CancellableLumarisEvent : LumarisEvent {
    /**
     * The bus checks this before each handler rather than once per post.
     */
    var cancelled: Boolean
}
