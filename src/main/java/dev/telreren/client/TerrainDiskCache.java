/*
 * Reads and writes explored-terrain tiles as gzip files under the game directory, one file per
 * region, in folders for the current world id and dimension. identify sets the world, first having
 * ExploredTerrainCache save and clear what it holds. disconnect forgets the world, and with no
 * world known load finds nothing and save does nothing.
 */
package dev.telreren.client;

import com.mojang.logging.LogUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.client.Minecraft;

/** Explored terrain kept on disk per server world (the id the server sends) and dimension, one file per region. */
final class TerrainDiskCache {
    private static final int VERSION = 1;
    private static UUID worldId;

    private TerrainDiskCache() {}

    static void identify(UUID id) {
        if (id.equals(worldId)) return;
        // Tiles in memory belong to the previous world (or to none yet): store them there and start over.
        ExploredTerrainCache.clear();
        worldId = id;
    }

    static void disconnect() {
        worldId = null;
    }

    /** Tiles of a 16x16-chunk region by index x + z * 16, or null when nothing is stored. */
    static int[][] load(String dimension, int regionX, int regionZ) {
        Path file = file(dimension, regionX, regionZ);
        if (file == null || !Files.isRegularFile(file)) return null;
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            // A file from another format version counts as nothing stored.
            if (in.readInt() != VERSION) return null;
            int[][] tiles = new int[256][];
            for (int count = in.readUnsignedShort(); count > 0; count--) {
                // Each record is a slot index byte followed by 256 texels of three bytes each.
                int[] tile = tiles[in.readUnsignedByte()] = new int[256];
                for (int texel = 0; texel < 256; texel++)
                    tile[texel] = 0xff000000 | in.readUnsignedByte() << 16 | in.readUnsignedShort();
            }
            return tiles;
        } catch (IOException exception) {
            LogUtils.getLogger().warn("Ignoring unreadable terrain cache {}", file, exception);
            return null;
        }
    }

    static void save(String dimension, int regionX, int regionZ, int[][] tiles) {
        Path file = file(dimension, regionX, regionZ);
        if (file == null) return;
        int count = 0;
        for (int[] tile : tiles) if (tile != null) count++;
        try {
            Files.createDirectories(file.getParent());
            // Writing a sibling temporary file and moving it over the target means the final name
            // never holds a half-written file.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(temporary)))) {
                out.writeInt(VERSION);
                out.writeShort(count);
                for (int index = 0; index < 256; index++) {
                    if (tiles[index] == null) continue;
                    out.writeByte(index);
                    for (int texel : tiles[index]) {
                        out.writeByte(texel >> 16);
                        out.writeShort(texel);
                    }
                }
            }
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            LogUtils.getLogger().warn("Cannot store terrain cache {}", file, exception);
        }
    }

    private static Path file(String dimension, int regionX, int regionZ) {
        if (worldId == null || dimension == null) return null;
        // Characters other than lower-case letters, digits, underscore, dot and hyphen become
        // underscores, so minecraft:the_nether becomes minecraft_the_nether.
        return Minecraft.getInstance().gameDirectory.toPath().resolve("better_claim").resolve("terrain")
                .resolve(worldId.toString()).resolve(dimension.replaceAll("[^a-z0-9_.-]", "_"))
                .resolve("r." + regionX + "." + regionZ + ".bin");
    }
}
