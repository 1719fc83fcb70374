/*
 * The mod's settings, kept as JSON in the loader's config folder. get loads them on first use, and
 * a missing or unreadable file gives the defaults; save writes them back.
 */
package com.jalvaren.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** The one settings object of the mod. */
public class CoflModConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static CoflModConfig instance;

    public boolean defaultBinPriceProtectionEnabled = true;
    public boolean readableBazaarCharts = true;

    public static synchronized CoflModConfig get() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("coflmod.json");
    }

    private static CoflModConfig load() {
        Path file = file();
        try {
            if (Files.isRegularFile(file)) {
                CoflModConfig read = GSON.fromJson(Files.readString(file), CoflModConfig.class);
                if (read != null) {
                    return read;
                }
            }
        } catch (IOException | JsonParseException ignored) {
        }
        return new CoflModConfig();
    }

    public synchronized void save() {
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(this));
        } catch (IOException ignored) {
        }
    }
}
