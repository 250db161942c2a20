// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements: a player's criterion listeners by trigger, the
// criteria awarded, and their JSON file (the awarded count only), read back when it is created.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.FileUtil;

public class PlayerAdvancements {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final PlayerList playerList;
    private final Path playerSavePath;
    private ServerPlayer player;
    private final Map<CriterionTrigger<?>, Map<TriggerInstanceKey, Object>> triggerMaps = new HashMap<>();
    private final List<TriggerInstanceKey> awarded = new ArrayList<>();
    private int awardedBefore;

    public PlayerAdvancements(PlayerList playerList, Path playerSavePath, ServerPlayer player) {
        this.playerList = playerList;
        this.playerSavePath = playerSavePath;
        this.player = player;
        load(new ServerAdvancementManager());
    }

    public static final class TriggerInstanceKey {
    }

    public void load(ServerAdvancementManager manager) {
        if (!Files.isRegularFile(playerSavePath)) return;
        try {
            // In this stub, a file that is not a JSON object with a numeric "awarded" entry throws
            // here, unlike Minecraft, which logs a malformed advancements file and carries on.
            awardedBefore = JsonParser.parseString(Files.readString(playerSavePath, StandardCharsets.UTF_8)).getAsJsonObject().get("awarded").getAsInt();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read advancements from " + playerSavePath, e);
        }
    }

    public void save() {
        JsonElement json = GSON.toJsonTree(Map.of("awarded", awardedBefore + awarded.size()));
        try {
            FileUtil.createDirectoriesSafe(playerSavePath.getParent());
            Files.writeString(playerSavePath, GSON.toJson(json), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed write throws in this stub, unlike Minecraft, which logs the failure and
            // returns.
            throw new UncheckedIOException("Could not save advancements to " + playerSavePath, e);
        }
    }

    /** The listeners of a trigger, created on first use; a listener is a criterion's key and its condition. */
    public Map<TriggerInstanceKey, Object> getOrCreateTriggerMapForType(CriterionTrigger<?> trigger) {
        return triggerMaps.computeIfAbsent(trigger, ignored -> new HashMap<>());
    }

    public Map<TriggerInstanceKey, Object> getTriggerMapForType(CriterionTrigger<?> trigger) { return triggerMaps.get(trigger); }

    public void award(TriggerInstanceKey key) { awarded.add(key); }

    public List<TriggerInstanceKey> awarded() { return awarded; }
}
