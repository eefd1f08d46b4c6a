/*
 * Top-level accessors that read the client instance from class_310.method_1551() each time, along
 * with its field_1724 and field_1687 values; isInGame is true only when both of those are
 * non-null.
 */
package wtf.yoraudev.lumaris.util.client

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.ModInitializer
import net.minecraft.class_310
import net.minecraft.class_638
import net.minecraft.class_746

val mc: class_310 get() = class_310.method_1551()

val player: class_746? get() = mc.field_1724

val world: class_638? get() = mc.field_1687

val ModInitializer.mc: class_310 get() = class_310.method_1551()

val ClientModInitializer.mc: class_310 get() = class_310.method_1551()

fun isInGame() = player != null && world != null
