package wtf.yoraudev.lumaris.mixin;

import net.minecraft.class_332;
import net.minecraft.class_9779;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import wtf.yoraudev.lumaris.compat.render.ClientRenderHookCompat;

/**
 * Collects the canvas frame at the end of the in-game HUD's render, which has the frame's
 * DrawContext and RenderTickCounter.
 */
@Mixin(targets = "net.minecraft.class_329")
public abstract class InGameHudMixin {
    @Inject(method = "method_1753(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V", at = @At("TAIL"))
    private void lumaris$collectFrame(class_332 drawContext, class_9779 tickCounter, CallbackInfo ci) {
        ClientRenderHookCompat.collectFrame(drawContext, tickCounter);
    }
}
