/*
 * Serves as the mod entry point for both initialization phases: common startup only logs the
 * version on the "core" channel, while client startup bootstraps the font manager first and then
 * the canvas renderer.
 */
package wtf.yoraudev.lumaris

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.ModInitializer
import wtf.yoraudev.lumaris.manager.FontManager
import wtf.yoraudev.lumaris.renderer.canvas.CanvasRenderer
import wtf.yoraudev.lumaris.util.LoggingUtil

class Lumaris : ModInitializer, ClientModInitializer {
    override fun onInitialize() {
        // MOD_VERSION fills the single "{}" placeholder, so this logs as "0.1.0 initialized."
        LoggingUtil.info(LOG_CHANNEL, "{} initialized.", MOD_VERSION)
    }

    override fun onInitializeClient() {
        LoggingUtil.info(LOG_CHANNEL, "Registering client systems.")
        FontManager.bootstrap()
        CanvasRenderer.bootstrap()
    }

    companion object {
        const val MOD_ID: String = "lumaris"
        const val MOD_NAME: String = "Lumaris"
        const val MOD_VERSION: String = "0.1.0"

        /**
         * Shared channel for global application lifecycle log entries.
         */
        private val LOG_CHANNEL = LoggingUtil.channel("core")
    }
}
