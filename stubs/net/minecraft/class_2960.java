// Stand-in for the game's Identifier (namespace:path); not part of the mod jar.
package net.minecraft;

public final class class_2960 {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    String assetPath() {
        return "assets/" + namespace + "/" + path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
