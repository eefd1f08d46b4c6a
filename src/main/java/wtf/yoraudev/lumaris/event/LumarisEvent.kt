package wtf.yoraudev.lumaris.event

/**
 * Base type for all Lumaris events.
 */
interface LumarisEvent
