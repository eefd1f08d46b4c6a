// Stand-in for the game's client (MinecraftClient): whoever plays the game's part creates it, with
// its window and resource manager, on the thread that becomes the render thread. Not part of the
// mod jar.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

public class class_310 {
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;

    private final class_1041 window;
    private final class_3300 resourceManager = new class_3300();

    public class_310(int width, int height) {
        RenderSystem.initRenderThread();
        window = new class_1041(width, height);
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_3300 method_1478() {
        return resourceManager;
    }

    public class_1041 method_22683() {
        return window;
    }
}
