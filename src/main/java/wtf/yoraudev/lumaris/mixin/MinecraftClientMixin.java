package wtf.yoraudev.lumaris.mixin;

import net.minecraft.class_310;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import wtf.yoraudev.lumaris.compat.render.ClientRenderHookCompat;

@Mixin(class_310.class)
public abstract class MinecraftClientMixin {
    /**
     * Flushes the collected frame right after the main framebuffer is drawn to the window.
     */
    @Inject(
        method = "method_1523(Z)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_276;method_1237(II)V", shift = At.Shift.AFTER)
    )
    private void lumaris$flushFrameAfterMainBlit(boolean tick, CallbackInfo ci) {
        ClientRenderHookCompat.flushFrameAfterMainBlit();
    }

    /**
     * Shuts the canvas renderer down while the client closes, before its window goes.
     */
    @Inject(method = "close()V", at = @At("HEAD"))
    private void lumaris$shutdownRenderer(CallbackInfo ci) {
        ClientRenderHookCompat.shutdownRenderer();
    }
}
