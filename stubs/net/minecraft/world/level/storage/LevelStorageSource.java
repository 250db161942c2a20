// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelStorageSource: only the members better_claim calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

public class LevelStorageSource {
    public record LevelDirectory(Path path) {
        public Path dataFile() { return path.resolve("level.dat"); }

        public Path oldDataFile() { return path.resolve("level.dat_old"); }
    }

    public static class LevelStorageAccess {
        private final LevelDirectory levelDirectory;

        public LevelStorageAccess(LevelDirectory levelDirectory) { this.levelDirectory = levelDirectory; }

        /** Writes level.dat (only the last-played time in the stand-in). */
        public void saveDataTag(WorldData data, UUID singleplayer) {
            CompoundTag level = new CompoundTag();
            level.put("LastPlayed", new LongTag(System.currentTimeMillis()));
            CompoundTag root = new CompoundTag();
            root.put("Data", level);
            saveLevelData(root);
        }

        // level.dat is replaced, its previous version kept as level.dat_old.
        private void saveLevelData(CompoundTag root) {
            try {
                Files.createDirectories(levelDirectory.path());
                Path temporary = Files.createTempFile(levelDirectory.path(), "level", ".dat");
                NbtIo.writeCompressed(root, temporary);
                if (Files.exists(levelDirectory.dataFile()))
                    Files.copy(levelDirectory.dataFile(), levelDirectory.oldDataFile(), StandardCopyOption.REPLACE_EXISTING);
                Files.move(temporary, levelDirectory.dataFile(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not save " + levelDirectory.dataFile(), e);
            }
        }

        public void readAdditionalLevelSaveData(boolean fallback) {}

        public void modifyLevelDataWithoutDatafix(Consumer<CompoundTag> modifier) {
            CompoundTag root = getUnfixedDataTag(false);
            modifier.accept(root);
            saveLevelData(root);
        }

        public CompoundTag getUnfixedDataTag(boolean fallback) {
            Path file = fallback ? levelDirectory.oldDataFile() : levelDirectory.dataFile();
            try {
                return Files.exists(file) ? NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()) : new CompoundTag();
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read " + file, e);
            }
        }

        // The stand-in makes no backups.
        public long makeWorldBackup() { return 0L; }

        public boolean restoreLevelDataFromOld() {
            try {
                if (!Files.exists(levelDirectory.oldDataFile())) return false;
                Files.copy(levelDirectory.oldDataFile(), levelDirectory.dataFile(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (IOException e) {
                throw new UncheckedIOException("Could not restore " + levelDirectory.dataFile(), e);
            }
        }

        /**
         * Does nothing; Minecraft's releases the world's session lock.
         */
        public void close() {}

        // The stand-in never deletes a world.
        public void deleteLevel() {}
    }
}
