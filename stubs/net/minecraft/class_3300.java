// Stand-in for the game's resource manager: reads assets/<namespace>/<path> from the classpath, as
// the game reads a mod jar's assets. Not part of the mod jar.
package net.minecraft;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class class_3300 {
    public InputStream open(class_2960 id) throws IOException {
        InputStream stream = class_3300.class.getClassLoader().getResourceAsStream(id.assetPath());
        if (stream == null) {
            throw new FileNotFoundException(id.toString());
        }
        return stream;
    }

    public BufferedReader openAsReader(class_2960 id) throws IOException {
        return new BufferedReader(new InputStreamReader(open(id), StandardCharsets.UTF_8));
    }
}
