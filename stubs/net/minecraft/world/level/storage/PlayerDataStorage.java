// Stand-in for Minecraft's net.minecraft.world.level.storage.PlayerDataStorage: player files <uuid>.dat (gzip NBT).
package net.minecraft.world.level.storage;

import com.mojang.logging.LogUtils;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import org.slf4j.Logger;

public class PlayerDataStorage {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final File playerDir;

    public PlayerDataStorage(File playerDir) { this.playerDir = playerDir; }

    /** Writes the player's data, keeping the previous file as <uuid>.dat_old. */
    public void save(Player player) {
        try (ProblemReporter.ScopedCollector errors = new ProblemReporter.ScopedCollector(player.problemPath(), LOGGER)) {
            TagValueOutput output = TagValueOutput.createWithContext(errors, player.registryAccess());
            player.saveWithoutId(output);
            Path directory = playerDir.toPath();
            Files.createDirectories(directory);
            Path temporary = Files.createTempFile(directory, player.getStringUUID() + "-", ".dat");
            NbtIo.writeCompressed(output.buildResult(), temporary);
            Path file = directory.resolve(player.getStringUUID() + ".dat");
            if (Files.exists(file)) Files.copy(file, directory.resolve(player.getStringUUID() + ".dat_old"), StandardCopyOption.REPLACE_EXISTING);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.warn("Failed to save player data for {}", player.getStringUUID(), e);
        }
    }

    public Optional<CompoundTag> load(NameAndId player) {
        Path file = playerDir.toPath().resolve(player.id() + ".dat");
        // Reads only <uuid>.dat; Minecraft's falls back to <uuid>.dat_old when that file is
        // missing or unreadable.
        if (!Files.exists(file)) return Optional.empty();
        try {
            return Optional.of(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
        } catch (IOException e) {
            LOGGER.warn("Failed to load player data for {}", player.name(), e);
            return Optional.empty();
        }
    }
}
