// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelStorageSource: only the members better_claim calls.
package net.minecraft.world.level.storage;

import java.nio.file.Path;
import java.util.UUID;

public class LevelStorageSource {
    public record LevelDirectory(Path path) {
        public Path dataFile() { return path.resolve("level.dat"); }

        public Path oldDataFile() { return path.resolve("level.dat_old"); }
    }

    public static class LevelStorageAccess {
        public void saveDataTag(WorldData data, UUID singleplayer) {}
    }
}
