// Stand-in for Fabric Loader's common entrypoint; not part of the mod jar.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
