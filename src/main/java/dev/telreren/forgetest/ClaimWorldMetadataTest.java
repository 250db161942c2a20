/*
 * Tests the asynchronous writer for level metadata that a LevelStorageAccess exposes through
 * AsyncWorldStorage. Automatic saves are queued from a proxy WorldData that checks which thread
 * calls it. The test then reads back the main and backup tags, makes an explicit save and a
 * rename, and finally closes and reopens the level. These checks confirm that snapshots are
 * detached copies, that writes land in submission order, and that reads, explicit saves, renames
 * and close each wait for pending writes.
 */
package dev.telreren.forgetest;

import com.mojang.serialization.Dynamic;

import dev.telreren.performance.AsyncWorldStorage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;

/** Verifies the asynchronous level metadata barrier and its bounded writer. */
final class ClaimWorldMetadataTest {
    static void run(GameTestHelper h) {
        LevelStorageSource source = LevelStorageSource.createDefault(Path.of("metadata-storage-test"));
        // A random id gives each run its own level folder under the storage root.
        String id = UUID.randomUUID().toString();
        CompoundTag tag = new CompoundTag();
        tag.putString("LevelName", "Metadata test");
        tag.putInt("value", 0);
        CompoundTag nested = new CompoundTag();
        nested.putInt("value", 1);
        tag.put("nested", nested);
        Thread owner = Thread.currentThread();
        WorldData real = h.getLevel().getServer().getWorldData();
        // The proxy fails the test if any WorldData method runs off the calling thread. createTag
        // returns the shared mutable tag, so each later mutation changes what the next automatic
        // save would see.
        WorldData data = (WorldData) Proxy.newProxyInstance(WorldData.class.getClassLoader(),
                new Class<?>[] { WorldData.class }, (proxy, method, args) -> {
                    h.assertTrue(Thread.currentThread() == owner,
                            Component.literal("Live world data is accessed only on the server thread"));
                    return method.getName().equals("createTag") ? tag : method.invoke(real, args);
                });

        try (LevelStorageSource.LevelStorageAccess storage = source.createAccess(id)) {
            AsyncWorldStorage async = (AsyncWorldStorage) storage;
            async.telreRen$saveAutomatic(data, null);
            // Changing the nested tag after queuing shows whether the queued snapshot was
            // deep-copied when it was submitted: the read must still see 1, not 999.
            nested.putInt("value", 999);
            h.assertTrue(storage.getUnfixedDataTag(false).get("nested").get("value").asInt(-1) == 1,
                    Component.literal("Queued snapshot is deeply detached; reads wait for its write"));
            // This loop queues twelve snapshots with values 1 to 12. The main file must end at 12
            // and the backup at 11, the snapshot written just before it.
            for (int index = 1; index <= 12; index++) {
                tag.putInt("value", index);
                async.telreRen$saveAutomatic(data, null);
            }
            h.assertTrue(storage.getUnfixedDataTag(false).get("value").asInt(-1) == 12,
                    Component.literal("Bounded queue preserves latest snapshot in submission order"));
            h.assertTrue(storage.getUnfixedDataTag(true).get("value").asInt(-1) == 11,
                    Component.literal("Backup contains the immediately previous committed snapshot"));

            tag.putInt("value", 20);
            async.telreRen$saveAutomatic(data, null);
            CompoundTag syncTag = tag.copy();
            syncTag.putInt("value", 21);
            // The explicit save of 21 is made after an automatic save of 20 is already queued, so
            // 21 surviving shows the queue was drained first.
            storage.saveLevelData(new Dynamic(NbtOps.INSTANCE, syncTag));
            h.assertTrue(storage.getUnfixedDataTag(false).get("value").asInt(-1) == 21,
                    Component.literal("Explicit save waits for pending writes and cannot be overwritten by older data"));

            tag.putInt("value", 30);
            async.telreRen$saveAutomatic(data, null);
            // The pending automatic save of 30 must be written before the rename reads and
            // rewrites the level data, or the new name could be lost.
            storage.renameLevel("After pending write");
            h.assertTrue(storage.getUnfixedDataTag(false).get("LevelName").asString("")
                            .equals("After pending write"),
                    Component.literal("Rename reads the current data after flushing the queue"));

            tag.putInt("value", 40);
            // This write is still queued when the try block closes the access; reopening the level
            // must find value 40.
            async.telreRen$saveAutomatic(data, null);
        } catch (IOException failure) {
            // IOException from createAccess or close is rethrown unchecked so run keeps its plain
            // signature.
            throw new UncheckedIOException(failure);
        }

        try (LevelStorageSource.LevelStorageAccess reopened = source.createAccess(id)) {
            h.assertTrue(reopened.getUnfixedDataTag(false).get("value").asInt(-1) == 40,
                    Component.literal("Close flushes metadata before releasing the world lock; reopening retains it"));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        ReferenceSystemResults.succeed(h, "worldMetadata");
    }
}
