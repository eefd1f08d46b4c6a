package wtf.yoraudev.lumaris.event

/**
 * Default cancellable event state.
 */
abstract class AbstractCancellableLumarisEvent : CancellableLumarisEvent {
    /**
     * Volatile, so a cancel made on one thread is seen by the dispatching thread.
     */
    @Volatile
    final override var cancelled: Boolean = false
}
