/*
 * Keeps a colour tile of 256 texels for each chunk the client has loaded nearby, and draws those
 * tiles from 256x256 region textures that are built only when first needed. captureNearby samples
 * a few chunks per tick around the player into TILES, which is keyed by packed chunk coordinates.
 * REGIONS tracks which 16x16-chunk regions are in memory. A region's stored tiles are loaded from
 * TerrainDiskCache before any tile of it is added, and are saved back when the region is dropped.
 * put repaints textures that already exist, and uploads wait for the next draw. All state is
 * static and shared, and it is saved and cleared when the dimension changes.
 */
package dev.telreren.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.telreren.map.TerrainSampler;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.chunk.LevelChunk;

/** Terrain colours of chunks the player has seen, 16x16 texels each, drawn from one texture per 16x16 chunks. */
final class ExploredTerrainCache {
    /**
     * Sweep reach in chunks: the offsets cover a 25x25 square around the player, 625 entries.
     */
    private static final int RADIUS = 12;
    private static final int SAMPLES_PER_TICK = 4;
    private static final int MAX_REGIONS = 128;
    private static final int[][] OFFSETS = offsets();
    /**
     * Tiles keyed by key(chunkX, chunkZ); each array holds 256 colours indexed x + z * 16 within
     * the chunk.
     */
    private static final Long2ObjectMap<int[]> TILES = new Long2ObjectOpenHashMap<>();
    private static final Long2ObjectMap<Region> REGIONS = new Long2ObjectOpenHashMap<>();
    private static String dimension;
    /**
     * lastX and lastZ hold the chunk the sweep is centred on, and cursor is the next index into
     * OFFSETS. loadBudget is how many regions may still be created this tick, and textures is a
     * counter that keeps each texture identifier unique.
     */
    private static int lastX, lastZ, cursor, loadBudget, textures;

    /**
     * texture is created on first draw. dirty means the pixels changed since the last upload,
     * unsaved means TILES holds tiles for the region that are not yet on disk, and used is the
     * last draw time, which evict compares.
     */
    private static final class Region {
        final int x, z;
        DynamicTexture texture;
        Identifier id;
        boolean dirty, unsaved;
        long used = System.currentTimeMillis();

        Region(int x, int z) {
            this.x = x;
            this.z = z;
        }
    }

    private ExploredTerrainCache() {}

    static void clear() {
        if (REGIONS.isEmpty() && TILES.isEmpty()) return;
        // Regions are dropped while dimension still names their folder, so unsaved tiles are
        // written to the right place before dimension is reset.
        for (Region region : REGIONS.values()) drop(region);
        REGIONS.clear();
        TILES.clear();
        dimension = null;
    }

    static void captureNearby(ClientLevel level, int chunkX, int chunkZ) {
        String current = level.dimension().identifier().toString();
        if (!current.equals(dimension)) {
            clear();
            dimension = current;
        }
        // Reset each tick; draw may create regions only while this lasts, while put ignores it but
        // still spends it.
        loadBudget = 4;
        // Moving to another chunk restarts the sweep at the nearest offsets.
        if (chunkX != lastX || chunkZ != lastZ) {
            lastX = chunkX;
            lastZ = chunkZ;
            cursor = 0;
        }
        // Sweep outwards from the player, a few loaded chunks per tick, then start over to pick up changes.
        for (int visited = 0, sampled = 0; visited < 64 && sampled < SAMPLES_PER_TICK; visited++) {
            // Up to 64 offsets are visited but at most four loaded chunks are sampled; the cursor
            // wraps after all 625 offsets, so changes are picked up on later passes.
            int[] offset = OFFSETS[cursor];
            cursor = (cursor + 1) % OFFSETS.length;
            LevelChunk chunk = level.getChunkSource().getChunk(chunkX + offset[0], chunkZ + offset[1], false);
            if (chunk == null) continue;
            put(chunkX + offset[0], chunkZ + offset[1], TerrainSampler.sample(level, chunk));
            sampled++;
        }
    }

    /** Draws the chunk's terrain if it was seen. */
    static void draw(GuiGraphicsExtractor g, int chunkX, int chunkZ, int x, int y, int size) {
        // Chunk to region is a floor division: chunk -1 lands in region -1 at local column -1 & 15
        // = 15.
        Region region = region(chunkX >> 4, chunkZ >> 4, false);
        if (region == null || !TILES.containsKey(key(chunkX, chunkZ))) return;
        region.used = System.currentTimeMillis();
        // The texture is filled from every tile known for the region, then marked dirty so this
        // first draw uploads it.
        if (region.texture == null) {
            region.id = Identifier.fromNamespaceAndPath("better_claim", "dynamic/terrain/" + textures++);
            region.texture = new DynamicTexture(() -> "Better Claim terrain", new NativeImage(256, 256, true));
            for (int index = 0; index < 256; index++) {
                int[] tile = TILES.get(key(region.x * 16 + (index & 15), region.z * 16 + (index >> 4)));
                if (tile != null) paint(region, index & 15, index >> 4, tile);
            }
            Minecraft.getInstance().getTextureManager().register(region.id, region.texture);
            region.dirty = true;
        }
        if (region.dirty) region.texture.upload();
        region.dirty = false;
        // The source is the chunk's 16x16 cell in the texture, stretched to size x size; chunk
        // (17, 3) reads from u 16, v 48.
        g.blit(RenderPipelines.GUI_TEXTURED, region.id, x, y, (chunkX & 15) * 16, (chunkZ & 15) * 16,
                size, size, 16, 16, 256, 256);
    }

    private static void put(int chunkX, int chunkZ, int[] tile) {
        // Load the stored region first so that saving it later keeps the tiles seen in earlier sessions.
        Region region = region(chunkX >> 4, chunkZ >> 4, true);
        // A resample that matches the stored tile leaves nothing to save or repaint.
        if (Arrays.equals(TILES.get(key(chunkX, chunkZ)), tile)) return;
        TILES.put(key(chunkX, chunkZ), tile);
        region.unsaved = true;
        if (region.texture != null) {
            // A region without a texture needs no repaint: its texture is filled from TILES when
            // first drawn.
            paint(region, chunkX & 15, chunkZ & 15, tile);
            region.dirty = true;
        }
    }

    private static void paint(Region region, int localX, int localZ, int[] tile) {
        // Index 37 in the tile lands at x 5, z 2 of the chunk's cell.
        NativeImage pixels = region.texture.getPixels();
        for (int index = 0; index < 256; index++)
            pixels.setPixel(localX * 16 + (index & 15), localZ * 16 + (index >> 4), tile[index]);
    }

    private static Region region(int regionX, int regionZ, boolean force) {
        Region region = REGIONS.get(key(regionX, regionZ));
        // Returns null when no dimension is set, or without force once this tick's budget is
        // spent.
        if (region != null || dimension == null || !force && loadBudget <= 0) return region;
        loadBudget--;
        if (REGIONS.size() >= MAX_REGIONS) evict();
        region = new Region(regionX, regionZ);
        int[][] stored = TerrainDiskCache.load(dimension, regionX, regionZ);
        for (int index = 0; stored != null && index < 256; index++)
            if (stored[index] != null) TILES.put(key(regionX * 16 + (index & 15), regionZ * 16 + (index >> 4)), stored[index]);
        REGIONS.put(key(regionX, regionZ), region);
        return region;
    }

    private static void evict() {
        // Only a region not drawn for two seconds qualifies; the least recently drawn one is saved
        // and removed with its 256 tile slots, and if none qualifies nothing is removed.
        long stale = System.currentTimeMillis() - 2000;
        REGIONS.values().stream().filter(region -> region.used < stale)
                .min(Comparator.comparingLong(region -> region.used)).ifPresent(region -> {
                    drop(region);
                    REGIONS.remove(key(region.x, region.z));
                    for (int index = 0; index < 256; index++)
                        TILES.remove(key(region.x * 16 + (index & 15), region.z * 16 + (index >> 4)));
                });
    }

    private static void drop(Region region) {
        if (region.unsaved) {
            // Slots without a tile stay null, which save skips.
            int[][] tiles = new int[256][];
            for (int index = 0; index < 256; index++)
                tiles[index] = TILES.get(key(region.x * 16 + (index & 15), region.z * 16 + (index >> 4)));
            TerrainDiskCache.save(dimension, region.x, region.z, tiles);
        }
        if (region.id != null) Minecraft.getInstance().getTextureManager().release(region.id);
    }

    private static long key(int x, int z) {
        // z is masked so a negative value does not fill the high half: key(1, -1) is
        // 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    private static int[][] offsets() {
        int[][] offsets = new int[(RADIUS * 2 + 1) * (RADIUS * 2 + 1)][];
        int index = 0;
        for (int z = -RADIUS; z <= RADIUS; z++)
            for (int x = -RADIUS; x <= RADIUS; x++) offsets[index++] = new int[]{x, z};
        // Sorting by squared distance makes the sweep go nearest first; the sort is stable, so
        // ties keep their row order.
        Arrays.sort(offsets, Comparator.comparingInt(offset -> offset[0] * offset[0] + offset[1] * offset[1]));
        return offsets;
    }
}
