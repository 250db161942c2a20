// Stand-in for Minecraft's net.minecraft.world.level.storage.SavedDataStorage: one live instance per saved data type,
// read from <folder>/<namespace>/<path>.dat on first use and written there (gzip NBT {data, DataVersion}) when saved.
package net.minecraft.world.level.storage;

import com.mojang.serialization.DynamicOps;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class SavedDataStorage {
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final RegistryAccess registries;
    // Writes finish at once here; kept for callers that wait on it.
    private CompletableFuture<?> pendingWriteFuture = CompletableFuture.completedFuture(null);

    public SavedDataStorage(Path dataFolder, RegistryAccess registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().get();
            set(type, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        T data = (T) cache.get(type);
        if (data == null && !cache.containsKey(type)) {
            data = read(type);
            cache.put(type, data);
        }
        return data;
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T data) { cache.put(type, data); }

    public Path file(SavedDataType<?> type) {
        return dataFolder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat");
    }

    /**
     * Unlike Minecraft, no data fixing is applied with dataFixType, and a read or parse failure
     * throws here instead of being logged and treated as absent.
     */
    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = file(type);
        if (!Files.exists(file)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            return type.codec().parse(ops(), root.get("data")).getOrThrow();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read saved data " + file, e);
        }
    }

    /** Writes every dirty saved data and marks it clean. */
    public CompletableFuture<?> scheduleSave() {
        for (Map.Entry<SavedDataType<?>, SavedData> entry : cache.entrySet()) {
            if (entry.getValue() != null && entry.getValue().isDirty()) write(entry.getKey(), entry.getValue());
        }
        return pendingWriteFuture;
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        Path file = file(type);
        CompoundTag root = new CompoundTag();
        root.put("data", type.codec().encodeStart(ops(), (T) data).getOrThrow());
        NbtUtils.addCurrentDataVersion(root);
        try {
            Files.createDirectories(file.getParent());
            Path temporary = Files.createTempFile(file.getParent(), type.id().getPath(), ".dat");
            NbtIo.writeCompressed(root, temporary);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            data.setDirty(false);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save saved data " + file, e);
        }
    }

    private DynamicOps<Tag> ops() { return registries.createSerializationContext(NbtOps.INSTANCE); }
}
