/*
 * Keeps claim data on entities through Fabric attachments that are saved with the entity. One
 * attachment holds a compound tag under the reservation_payments id, and the other two hold
 * boolean flags for projectile and effect origin. Each attachment has a paired reader and writer
 * here. The flags read false until they are marked, and nothing here clears them.
 */
package dev.telreren.claim;

import com.mojang.serialization.Codec;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/** Persistent entity metadata used by claims. */
public final class ClaimEntityData {
    /**
     * Built with an empty CompoundTag initializer and copyOnDeath, so the tag is kept when the
     * entity is replaced after death.
     */
    private static final AttachmentType<CompoundTag> PAYMENTS = AttachmentRegistry.builder()
            .persistent(CompoundTag.CODEC)
            .copyOnDeath()
            .initializer(CompoundTag::new)
            .buildAndRegister(Identifier.fromNamespaceAndPath("better_claim", "reservation_payments"));
    // Marks projectiles that originated from a safe source.
    private static final AttachmentType<Boolean> SAFE_PROJECTILE = AttachmentRegistry.createPersistent(
            Identifier.fromNamespaceAndPath("better_claim", "safe_projectile_origin"), Codec.BOOL);
    // Marks entities whose effects came from a player.
    private static final AttachmentType<Boolean> PLAYER_EFFECT = AttachmentRegistry.createPersistent(
            Identifier.fromNamespaceAndPath("better_claim", "player_effect_source"), Codec.BOOL);

    private ClaimEntityData() {
    }

    /**
     * Creates and attaches an empty tag first if none exists, so this never returns null.
     */
    public static CompoundTag data(Entity entity) {
        return entity.getAttachedOrCreate(PAYMENTS);
    }

    /**
     * Replaces the whole stored tag instead of merging with it.
     */
    public static void data(Entity entity, CompoundTag value) {
        entity.setAttached(PAYMENTS, value);
    }

    /**
     * An entity that was never marked reads as false.
     */
    public static boolean safeProjectile(Entity entity) {
        return entity.getAttachedOrElse(SAFE_PROJECTILE, false);
    }

    public static void markSafeProjectile(Entity entity) {
        entity.setAttached(SAFE_PROJECTILE, true);
    }

    /**
     * Like safeProjectile, an unmarked entity reports false.
     */
    public static boolean playerEffect(Entity entity) {
        return entity.getAttachedOrElse(PLAYER_EFFECT, false);
    }

    public static void markPlayerEffect(Entity entity) {
        entity.setAttached(PLAYER_EFFECT, true);
    }
}
