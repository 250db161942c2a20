// Stand-in for Minecraft's net.minecraft.stats.ServerStatsCounter: a player's stat values and their JSON file.
package net.minecraft.stats;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.FileUtil;

public class ServerStatsCounter {
    private static final Gson GSON = new Gson();
    private final Path file;
    private final Map<String, Integer> stats = new TreeMap<>();

    public ServerStatsCounter(MinecraftServer server, Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try {
                JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                json.getAsJsonObject("stats").entrySet().forEach(e -> stats.put(e.getKey(), e.getValue().getAsInt()));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read stats " + file, e);
            }
        }
    }

    public int getValue(String stat) { return stats.getOrDefault(stat, 0); }

    public void setValue(String stat, int value) { stats.put(stat, value); }

    /**
     * The game groups the values by stat type under "stats" and adds a DataVersion. Here the stat
     * names map straight to their values.
     */
    protected JsonElement toJson() {
        JsonObject json = new JsonObject();
        json.add("stats", GSON.toJsonTree(stats));
        return json;
    }

    public void save() {
        try {
            FileUtil.createDirectoriesSafe(file.getParent());
            Files.writeString(file, GSON.toJson(toJson()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save stats " + file, e);
        }
    }
}
