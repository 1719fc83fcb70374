/*
 * Stand-in for the game's language table: not the real class. It reads every
 * assets/<namespace>/lang/en_us.json in the classpath's folders; an unknown key stays as it is.
 */
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Language {
    private static Language instance;
    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language(load());
        return instance;
    }

    private static Map<String, String> load() {
        Map<String, String> table = new HashMap<>();
        try {
            for (URL root : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                // Assets inside jars are skipped, whereas the game reads language files from its
                // resource packs, jars included.
                if (!"file".equals(root.getProtocol())) continue;
                List<Path> namespaces;
                try (var listing = Files.list(Path.of(root.toURI()))) {
                    namespaces = listing.toList();
                }
                for (Path namespace : namespaces) {
                    // Only en_us is read, whereas the game also reads the chosen language.
                    Path file = namespace.resolve("lang/en_us.json");
                    if (Files.isRegularFile(file)) {
                        table.putAll(new Gson().fromJson(Files.readString(file),
                                new TypeToken<Map<String, String>>() { }.getType()));
                    }
                }
            }
        } catch (IOException | URISyntaxException error) {
            throw new IllegalStateException("Unreadable language files", error);
        }
        return table;
    }

    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }
}
