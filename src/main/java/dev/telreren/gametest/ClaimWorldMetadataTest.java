/*
 * Checks queued saving of world metadata through AsyncWorldStorage on a fresh world folder. A
 * proxy WorldData returns one mutable tag from createTag and asserts that every call arrives on
 * the server thread. The test changes that tag between saves to see which snapshot reaches disk.
 * Reads, explicit saves, renames and closing the access are each expected to wait for queued
 * writes, and reopening shows the last one persisted.
 */
package dev.telreren.gametest;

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

final class ClaimWorldMetadataTest {
	static void run(GameTestHelper h) {
		LevelStorageSource source = LevelStorageSource.createDefault(Path.of("metadata-storage-test"));
		// A random id gives each run its own world folder, so earlier runs leave nothing to read
		// back.
		String id = UUID.randomUUID().toString();
		CompoundTag initial = new CompoundTag();
		initial.putString("LevelName", "Metadata test");
		initial.putInt("value", 0);
		CompoundTag nested = new CompoundTag();
		nested.putInt("value", 1);
		initial.put("nested", nested);
		Thread thread = Thread.currentThread();
		WorldData real = h.getLevel().getServer().getWorldData();
		WorldData data = (WorldData) Proxy.newProxyInstance(
				WorldData.class.getClassLoader(), new Class<?>[] { WorldData.class }, (proxy, method, args) -> {
					h.assertTrue(Thread.currentThread() == thread, Component.literal("Live world data is accessed only on the server thread"));
					// Returning the same tag on every call means a save captures its values at
					// that moment; other methods fall through to the server's real world data.
					if (method.getName().equals("createTag")) return initial;
					return method.invoke(real, args);
				});
		try (var access = source.createAccess(id)) {
			var async = (AsyncWorldStorage) access;
			async.telreRen$saveAutomatic(data, null);
			// The change comes after queueing, so reading 1 shows the snapshot was deep-copied.
			nested.putInt("value", 999);
			h.assertTrue(access.getUnfixedDataTag(false).get("nested").get("value").asInt(-1)
					== 1, Component.literal("Queued snapshot is deeply detached; reads wait for its write"));
			for (int i = 1; i <= 12; i++) {
				initial.putInt("value", i);
				async.telreRen$saveAutomatic(data, null);
			}
			h.assertTrue(access.getUnfixedDataTag(false).get("value").asInt(-1)
					== 12, Component.literal("Bounded queue preserves latest snapshot in submission order"));
			// Passing true reads the backup, which should hold the save before the last, value 11.
			h.assertTrue(access.getUnfixedDataTag(true).get("value").asInt(-1)
					== 11, Component.literal("Backup contains the immediately previous committed snapshot"));
			initial.putInt("value", 20);
			async.telreRen$saveAutomatic(data, null);
			// The explicit save writes 21, newer than the queued 20, so the file would read 20 if
			// the queue flushed after it.
			CompoundTag current = initial.copy();
			current.putInt("value", 21);
			access.saveLevelData(new Dynamic<>(NbtOps.INSTANCE, current));
			h.assertTrue(access.getUnfixedDataTag(false).get("value").asInt(-1) == 21,
					Component.literal("Explicit save waits for pending writes and cannot be overwritten by older data"));
			initial.putInt("value", 30);
			async.telreRen$saveAutomatic(data, null);
			access.renameLevel("After pending write");
			h.assertTrue(access.getUnfixedDataTag(false).get("LevelName").asString("").equals("After pending write"),
					Component.literal("Rename reads the current data after flushing the queue"));
			initial.putInt("value", 40);
			// This write is left pending so that closing the access at the end of the try block
			// must write it.
			async.telreRen$saveAutomatic(data, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		try (var reopened = source.createAccess(id)) {
			h.assertTrue(reopened.getUnfixedDataTag(false).get("value").asInt(-1) == 40,
					Component.literal("Close flushes metadata before releasing the world lock; reopening retains it"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		h.succeed();
	}
}
