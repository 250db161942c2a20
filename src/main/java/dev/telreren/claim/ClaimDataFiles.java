/*
 * Guards the claim save at data/better_claim/claims.dat. prepare validates an existing save, or
 * migrates a legacy better_claim_claims.dat by copying it through a validated temporary file while
 * leaving the legacy file in place. checkpoint encodes the live data on the server thread, after
 * the storage's pending writes have finished, and writes it as compressed NBT. validate is used by
 * both migration and startup checks and turns any read or decode failure into an
 * IllegalStateException.
 */
package dev.telreren.claim;

import com.mojang.logging.LogUtils;

import dev.telreren.mixin.SavedDataStorageAccessor;
import dev.telreren.performance.PlayerFileWriter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;

/** Validation, migration and checkpointing of the world's compressed claim save. */
public final class ClaimDataFiles {
    private static final Path CURRENT = Path.of("better_claim", "claims.dat");

    private ClaimDataFiles() {
    }

    /** Waits for pending world data writes, then replaces the claim save with a data-versioned codec copy. */
    static void checkpoint(MinecraftServer server, ClaimSavedData data) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Claim checkpoints require the server thread");
        }
        SavedDataStorage storage = server.overworld().getDataStorage();
        ((SavedDataStorageAccessor) storage).telreRen$pendingWriteFuture().join();
        CompoundTag root = new CompoundTag();
        // Encodes with registry-aware ops; getOrThrow throws on an encoding failure before any
        // file is touched.
        root.put("data", ClaimSavedData.CODEC.encodeStart(
                server.registryAccess().createSerializationContext(NbtOps.INSTANCE), data).getOrThrow());
        NbtUtils.addCurrentDataVersion(root);

        Path current = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(CURRENT);
        try {
            // The lambda writes compressed NBT to the temporary path that replace supplies, with
            // claims.dat_old passed as the sibling path.
            PlayerFileWriter.replace(current, current.resolveSibling("claims.dat_old"),
                    temporary -> NbtIo.writeCompressed(root, temporary));
        } catch (IOException error) {
            // Marking the data dirty keeps it scheduled for the normal save path before the error
            // is rethrown.
            data.setDirty();
            throw new IllegalStateException(
                    "Could not checkpoint completed claim payments; receipts were retained", error);
        }
    }

    /** Validates the current save, or copies a validated legacy save into its place. */
    public static void prepare(Path dataDirectory) {
        Path current = dataDirectory.resolve(CURRENT);
        // With NOFOLLOW_LINKS, a symbolic link counts as present even if its target is missing.
        if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
            validate(current);
            return;
        }
        Path legacy = dataDirectory.resolve("better_claim_claims.dat");
        if (!Files.exists(legacy, LinkOption.NOFOLLOW_LINKS)) return;
        validate(legacy);
        Path temporary = null;
        try {
            Files.createDirectories(current.getParent());
            // The temporary file is created in the target directory, so the later move stays
            // within that directory.
            temporary = Files.createTempFile(current.getParent(), "claims-upgrade-", ".tmp");
            Files.copy(legacy, temporary, StandardCopyOption.REPLACE_EXISTING);
            // The copy is validated again before it takes the target name.
            validate(temporary);
            try {
                // Without REPLACE_EXISTING the move fails if claims.dat has appeared in the
                // meantime; that file is then validated instead of being overwritten.
                Files.move(temporary, current);
            } catch (FileAlreadyExistsException ignored) {
                validate(current);
            }
            LogUtils.getLogger().info("Better Claim: migrated {} to {}; original retained", legacy, current);
        } catch (IOException error) {
            throw new IllegalStateException("Cannot migrate Better Claim data from " + legacy + " to " + current, error);
        } finally {
            // After a successful move the temporary path no longer exists and deleteIfExists does
            // nothing; a cleanup failure is only logged, so it cannot hide the original error.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException error) {
                    LogUtils.getLogger().warn("Cannot remove claim migration temporary file {}", temporary, error);
                }
            }
        }
    }

    private static void validate(Path file) {
        // The two-byte pushback buffer lets the header be peeked and put back, so decoding starts
        // at the first byte; a file shorter than two bytes is treated as uncompressed.
        try (PushbackInputStream input = new PushbackInputStream(Files.newInputStream(file), 2)) {
            byte[] header = input.readNBytes(2);
            input.unread(header);
            // GZIP magic bytes
            boolean gzip = header.length == 2
                    && (header[0] & 0xFF) == 0x1F
                    && (header[1] & 0xFF) == 0x8B;
            try (DataInputStream reader = new DataInputStream(gzip ? new GZIPInputStream(input) : input)) {
                CompoundTag root = NbtIo.read(reader);
                // Requires a compound named data, the shape checkpoint writes.
                if (root == null || !(root.get("data") instanceof CompoundTag data)) {
                    throw new IOException("Missing compound 'data' in claim save");
                }
                ClaimSavedData.CODEC.parse(NbtOps.INSTANCE, data).getOrThrow();
            }
        } catch (Exception error) {
            throw new IllegalStateException("Cannot safely load Better Claim data: " + file
                    + ". The original file was retained. Repair it or restore a backup before starting this world.", error);
        }
    }
}
