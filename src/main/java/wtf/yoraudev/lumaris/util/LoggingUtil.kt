/*
 * Filters SLF4J logging through named channels. A caller registers an id with channel(), which
 * normalizes it and adds it to the known set. The enable and disable methods update the enabled
 * set, and each log call proceeds only if its channel is in that set, adding a "[Lumaris/id] "
 * prefix. Both sets are immutable and replaced whole under channelLock, so readers see one
 * consistent set without taking the lock. Every disable or replace path goes through withCore and
 * keeps "core" enabled.
 */
package wtf.yoraudev.lumaris.util

import java.util.Locale
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object LoggingUtil {

    private val logger: Logger = LoggerFactory.getLogger("Lumaris")

    private const val CORE_CHANNEL_ID = "core"
    /**
     * Accepts a lowercase letter or digit followed by letters, digits, '.', '_' or '-'; for
     * example " Render.Debug " normalizes to "render.debug" and passes.
     */
    private val channelIdPattern = Regex("^[a-z0-9][a-z0-9._-]*$")
    private val defaultEnabledChannelIds = setOf(CORE_CHANNEL_ID)

    @Volatile
    private var enabledChannelIds = defaultEnabledChannelIds

    @Volatile
    private var knownChannelIds = defaultEnabledChannelIds

    /**
     * Guards the read-then-replace of both sets so concurrent updates cannot drop each other's
     * changes.
     */
    private val channelLock = Any()

    /**
     * Registers the id as known but leaves it disabled. It throws IllegalArgumentException for a
     * blank or invalid id.
     */
    fun channel(id: String): Channel {
        val normalizedId = normalizeChannelId(id)
        synchronized(channelLock) {
            knownChannelIds = knownChannelIds + normalizedId
        }
        return Channel(normalizedId)
    }

    /**
     * Returns a copy, so later registrations don't change a set already handed out.
     */
    fun knownChannels(): Set<String> = knownChannelIds.toSet()

    fun enabledChannels(): Set<String> = enabledChannelIds.toSet()

    fun resetEnabledChannels() {
        synchronized(channelLock) {
            enabledChannelIds = defaultEnabledChannelIds
        }
    }

    /**
     * Replaces the whole enabled set, so calling it with no arguments leaves only core enabled.
     */
    fun setEnabledChannels(vararg channels: Channel) {
        synchronized(channelLock) {
            enabledChannelIds = withCore(channels.map { it.id }.toSet())
        }
    }

    fun enableChannels(vararg channels: Channel) {
        if (channels.isEmpty()) {
            return
        }
        synchronized(channelLock) {
            // Channel ids are added as stored, without normalizing and without being added to
            // knownChannelIds.
            enabledChannelIds = enabledChannelIds + channels.map { it.id }
        }
    }

    fun disableChannels(vararg channels: Channel) {
        if (channels.isEmpty()) {
            return
        }
        val idsToDisable = channels.map { it.id }.toSet()
        synchronized(channelLock) {
            enabledChannelIds = withCore(enabledChannelIds - idsToDisable)
        }
    }

    /**
     * Returns true only if the channel was not already enabled; the id is recorded as known either
     * way.
     */
    fun enableChannel(channelId: String): Boolean {
        val normalizedId = normalizeChannelId(channelId)
        synchronized(channelLock) {
            knownChannelIds = knownChannelIds + normalizedId
            if (enabledChannelIds.contains(normalizedId)) {
                return false
            }
            enabledChannelIds = enabledChannelIds + normalizedId
            return true
        }
    }

    /**
     * [CORE_CHANNEL_ID] cannot be disabled; [disableChannel] returns false for it.
     */
    fun disableChannel(channelId: String): Boolean {
        val normalizedId = normalizeChannelId(channelId)
        // Checked before taking the lock, so asking to disable core never changes state.
        if (normalizedId == CORE_CHANNEL_ID) {
            return false
        }
        synchronized(channelLock) {
            if (!enabledChannelIds.contains(normalizedId)) {
                return false
            }
            enabledChannelIds = withCore(enabledChannelIds - normalizedId)
            return true
        }
    }

    /**
     * Returns whether the enabled set changed; for example, enabling an already enabled channel
     * returns false.
     */
    fun setChannelEnabled(
        channelId: String,
        enabled: Boolean,
    ): Boolean =
        if (enabled) {
            enableChannel(channelId)
        } else {
            disableChannel(channelId)
        }

    fun isEnabled(channelId: String): Boolean {
        val normalizedId = normalizeChannelId(channelId)
        return enabledChannelIds.contains(normalizedId)
    }

    fun isEnabled(channel: Channel): Boolean = enabledChannelIds.contains(channel.id)

    fun debug(channel: Channel, message: String, vararg args: Any?) {
        if (!isEnabled(channel)) {
            return
        }
        // The prefix is prepended before SLF4J fills {} placeholders, so "loaded {}" with arg "x"
        // on core logs "[Lumaris/core] loaded x".
        logger.debug(prefix(channel) + message, *args)
    }

    fun info(channel: Channel, message: String, vararg args: Any?) {
        if (!isEnabled(channel)) {
            return
        }
        logger.info(prefix(channel) + message, *args)
    }

    fun warn(channel: Channel, message: String, vararg args: Any?) {
        if (!isEnabled(channel)) {
            return
        }
        logger.warn(prefix(channel) + message, *args)
    }

    fun warn(channel: Channel, throwable: Throwable, message: String, vararg args: Any?) {
        if (!isEnabled(channel)) {
            return
        }
        logger.warn(prefix(channel) + message, *argsWithThrowable(args, throwable))
    }

    fun error(channel: Channel, message: String, vararg args: Any?) {
        if (!isEnabled(channel)) {
            return
        }
        logger.error(prefix(channel) + message, *args)
    }

    fun error(channel: Channel, throwable: Throwable, message: String, vararg args: Any?) {
        if (!isEnabled(channel)) {
            return
        }
        logger.error(prefix(channel) + message, *argsWithThrowable(args, throwable))
    }

    private fun normalizeChannelId(raw: String): String {
        // Locale.ROOT keeps the result independent of the default locale, such as Turkish
        // dotless-i rules.
        val normalized = raw.trim().lowercase(Locale.ROOT)
        require(normalized.isNotBlank()) { "Logging channel id cannot be blank." }
        require(channelIdPattern.matches(normalized)) {
            "Invalid logging channel id '$raw'. Allowed: [a-z0-9][a-z0-9._-]*"
        }
        return normalized
    }

    private fun withCore(channels: Set<String>): Set<String> = channels + CORE_CHANNEL_ID

    private fun prefix(channel: Channel): String = "[Lumaris/${channel.id}] "

    /**
     * Puts the throwable last, where SLF4J treats a trailing Throwable as the exception and logs
     * its stack trace; for example, args ("a") become ["a", throwable].
     */
    private fun argsWithThrowable(args: Array<out Any?>, throwable: Throwable): Array<Any?> {
        val merged = arrayOfNulls<Any>(args.size + 1)
        args.indices.forEach { index -> merged[index] = args[index] }
        merged[args.size] = throwable
        return merged
    }

    /**
     * Construct through channel() to get a normalized, registered id, because this constructor
     * checks nothing.
     */
    class Channel(
        val id: String,
    )
}
