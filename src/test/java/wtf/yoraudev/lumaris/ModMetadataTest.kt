/*
 * Checks the mod's metadata as the loader reads it: it parses fabric.mod.json from the test
 * classpath, compares its id and version with the code, builds and runs every main and client
 * entrypoint, then opens each mixin config it names and loads every mixin class listed there.
 */
package wtf.yoraudev.lumaris

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.ModInitializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModMetadataTest {
    private fun json(name: String): JsonObject {
        // A missing resource fails with its name instead of leaving a null stream.
        val stream = javaClass.classLoader.getResourceAsStream(name) ?: error("$name is not on the classpath")
        return stream.reader().use { JsonParser.parseReader(it).asJsonObject }
    }

    /**
     * An absent key gives an empty list, so only the non-empty assertions catch a missing section.
     */
    private fun JsonObject.names(key: String) = getAsJsonArray(key)?.map { it.asString }.orEmpty()

    private fun create(className: String) = Class.forName(className).getDeclaredConstructor().newInstance()

    @Test
    fun `the loader finds the mod, runs its entrypoints and finds every mixin class`() {
        val mod = json("fabric.mod.json")
        assertEquals("lumaris", mod["id"].asString)
        assertEquals(Lumaris.MOD_VERSION, mod["version"].asString)

        val entrypoints = mod.getAsJsonObject("entrypoints")
        // Each entrypoint is built by its no-argument constructor and run before the emptiness
        // check, so a class that cannot be built or cast fails here first.
        entrypoints.names("main").forEach { (create(it) as ModInitializer).onInitialize() }
        entrypoints.names("client").forEach { (create(it) as ClientModInitializer).onInitializeClient() }
        assertTrue(entrypoints.names("main").isNotEmpty() && entrypoints.names("client").isNotEmpty())

        val mixinConfigs = mod.names("mixins")
        assertTrue(mixinConfigs.isNotEmpty())
        for (configName in mixinConfigs) {
            val config = json(configName)
            val mixins = listOf("mixins", "client", "server").flatMap { config.names(it) }
            assertTrue(mixins.isNotEmpty())
            // The name is the config's package joined to the listed class; initialize is false, so
            // the class must load but its static initialisers do not run.
            mixins.forEach { Class.forName("${config["package"].asString}.$it", false, javaClass.classLoader) }
        }
    }
}
