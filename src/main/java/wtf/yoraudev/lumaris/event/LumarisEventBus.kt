package wtf.yoraudev.lumaris.event

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import wtf.yoraudev.lumaris.util.LoggingUtil

/**
 * Thread-safe event registry and dispatcher for annotated listeners.
 */
class LumarisEventBus {
    /**
     * Logging channel dedicated to event bus operations.
     */
    private val LOG_CHANNEL = LoggingUtil.channel("event-bus")

    /**
     * Monotonic registration counter used to preserve stable handler ordering.
     */
    private val orderCounter = AtomicLong(1L)

    /**
     * Handlers indexed by their target event class.
     */
    private val handlersByType = ConcurrentHashMap<Class<out LumarisEvent>, CopyOnWriteArrayList<HandlerEntry>>()

    /**
     * Handlers indexed by owner listener for efficient unregistration.
     */
    private val handlersByListener = ConcurrentHashMap<Any, List<HandlerEntry>>()

    /**
     * Registers all methods annotated with [EventHandler] found on [listener],
     * replacing any handlers previously registered for it.
     *
     * Handler methods must return `Unit` (`void` in JVM bytecode).
     *
     * @return amount of registered handlers
     */
    fun register(listener: Any): Int {
        // Discovery runs first, so a signature error throws before unregister and leaves the
        // listener's previous handlers registered.
        val discovered = discoverHandlers(listener)
        unregister(listener)

        // The old handlers are already removed here, so an empty result leaves the listener
        // unregistered.
        if (discovered.isEmpty()) {
            LoggingUtil.warn(LOG_CHANNEL, "register({}) found 0 handlers!", listener.javaClass.simpleName)
            return 0
        }

        // Filled before the type lists, so a concurrent post can see only some of these handlers.
        handlersByListener[listener] = discovered

        discovered.forEach { entry ->
            val handlers = handlersByType.computeIfAbsent(entry.eventType) {
                CopyOnWriteArrayList()
            }
            handlers.add(entry)
        }

        LoggingUtil.info(
            LOG_CHANNEL,
            "register({}): discovered {} handler(s): {}",
            listener.javaClass.simpleName,
            discovered.size,
            discovered.joinToString { "${it.method.name}(${it.eventType.simpleName})" },
        )

        return discovered.size
    }

    /**
     * Unregisters all handlers previously registered for [listener].
     *
     * @return removed handler count
     */
    fun unregister(listener: Any): Int {
        // An unknown listener yields zero. Lookup uses the listener's equals and hashCode.
        val removed = handlersByListener.remove(listener).orEmpty()

        removed.forEach { entry ->
            handlersByType[entry.eventType]?.remove(entry)
        }

        return removed.size
    }

    /**
     * Posts [event] to all compatible handlers.
     *
     * Handler order is deterministic:
     * 1. descending [EventPriority]
     * 2. ascending registration order
     */
    fun post(event: LumarisEvent) {
        // Handlers for any supertype or interface also match; a LumarisEvent handler receives
        // every event.
        val eventClass = event::class.java
        val handlers = ArrayList<HandlerEntry>(32)

        handlersByType.forEach { (registeredType, entries) ->
            if (registeredType.isAssignableFrom(eventClass)) {
                handlers.addAll(entries)
            }
        }

        if (handlers.isEmpty()) {
            return
        }

        // Merged lists are re-sorted as a whole. For example, priority 300 runs before 200
        // whatever the order, and at equal priority order 3 runs before order 7.
        handlers.sortWith(HANDLER_ORDER)

        for (handler in handlers) {
            // Cancellation is re-read per handler, so a handler that cancels skips later ones
            // without receiveCancelled.
            if (event is CancellableLumarisEvent && event.cancelled && !handler.receiveCancelled) {
                continue
            }

            // A failing handler is logged and the remaining handlers still run; nothing reaches
            // the poster.
            try {
                handler.method.invoke(handler.listener, event)
            } catch (throwable: Throwable) {
                // Reflection wraps handler exceptions; unwrapping logs the handler's own
                // exception.
                val cause = if (throwable is InvocationTargetException) {
                    throwable.targetException ?: throwable
                } else {
                    throwable
                }

                LoggingUtil.error(
                    LOG_CHANNEL,
                    cause,
                    "Event handler failed: {}#{} for {}.",
                    handler.listener.javaClass.simpleName,
                    handler.method.name,
                    eventClass.simpleName,
                )
            }
        }
    }

    /**
     * Removes all registered listeners and handlers.
     */
    fun clear() {
        // The two maps are not cleared atomically; a concurrent register can survive in one map
        // only.
        handlersByType.clear()
        handlersByListener.clear()
    }

    /**
     * Returns the number of currently registered listeners.
     */
    fun registeredListenerCount(): Int = handlersByListener.size

    /**
     * Finds and validates all annotated methods from listener class hierarchy.
     */
    private fun discoverHandlers(listener: Any): List<HandlerEntry> {
        val discovered = mutableListOf<HandlerEntry>()
        val signatures = HashSet<Pair<String, List<Class<*>>>>()
        var currentClass: Class<*>? = listener.javaClass

        // Superclasses are scanned but Any is not; interface methods are not included.
        while (currentClass != null && currentClass != Any::class.java) {
            currentClass.declaredMethods.forEach { method ->
                val annotation = method.getAnnotation(EventHandler::class.java) ?: return@forEach

                // A method that a subclass's handler overrides is skipped: invoking it would
                // dispatch to the override, which then runs twice.
                val signature = method.name to method.parameterTypes.toList()
                if (!signatures.add(signature) && !Modifier.isPrivate(method.modifiers)) {
                    return@forEach
                }

                val eventType = resolveEventType(method)

                // Non-public handlers are opened so invoke does not fail with
                // IllegalAccessException.
                if (!method.canAccess(listener)) {
                    method.isAccessible = true
                }

                // The order comes from a bus-wide counter, so a re-registered listener's handlers
                // move behind all earlier registrations of equal priority.
                discovered += HandlerEntry(
                    listener = listener,
                    method = method,
                    eventType = eventType,
                    priority = annotation.priority,
                    receiveCancelled = annotation.receiveCancelled,
                    order = orderCounter.getAndIncrement(),
                )
            }

            currentClass = currentClass.superclass
        }

        return discovered
    }

    /**
     * Validates method signature for event handlers and extracts event class.
     *
     * @throws IllegalArgumentException when signature does not match event bus requirements
     */
    @Suppress("UNCHECKED_CAST")
    private fun resolveEventType(method: Method): Class<out LumarisEvent> {
        require(method.parameterCount == 1) {
            "@EventHandler method must have exactly one parameter: ${method.declaringClass.name}#${method.name}"
        }

        require(method.returnType == Void.TYPE) {
            "@EventHandler method must return Unit/void: ${method.declaringClass.name}#${method.name}"
        }

        val eventType = method.parameterTypes[0]
        require(LumarisEvent::class.java.isAssignableFrom(eventType)) {
            "@EventHandler parameter must implement LumarisEvent: ${method.declaringClass.name}#${method.name}"
        }

        return eventType as Class<out LumarisEvent>
    }

    /**
     * Immutable metadata for one registered event handler.
     */
    private data class HandlerEntry(
        val listener: Any,
        val method: Method,
        val eventType: Class<out LumarisEvent>,
        val priority: EventPriority,
        val receiveCancelled: Boolean,
        val order: Long,
    )

    /**
     * Orders are unique, so the result never depends on sort stability.
     */
    private companion object {
        /**
         * Sort comparator returning negative values when `a` executes before `b`.
         */
        private val priorityOrder: Comparator<HandlerEntry> = compareByDescending<HandlerEntry> { it.priority.level }

        /**
         * Final sort comparator:
         * 1. higher [EventPriority] first
         * 2. earlier registration first
         */
        val HANDLER_ORDER: Comparator<HandlerEntry> = priorityOrder.then(compareBy { it.order })
    }
}
