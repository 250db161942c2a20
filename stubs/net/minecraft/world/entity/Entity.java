// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only the members better_claim calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private UUID uuid = UUID.randomUUID();
    private EntityType<?> type = EntityType.MARKER;
    private Level level;
    private RemovalReason removalReason;
    private Entity vehicle;
    private float yRot, xRot;
    public int tickCount;

    public Entity() {}

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    /** Removes the entity from the game; its level forgets it. */
    public void discard() { setRemoved(RemovalReason.DISCARDED); }

    public void setRemoved(RemovalReason reason) {
        removalReason = reason;
        if (level() != null) level().removeEntity(this);
    }

    public boolean isRemoved() { return removalReason != null; }

    // The stand-in's plain entities do nothing on their tick.
    public void tick() {}

    public RemovalReason getRemovalReason() { return removalReason; }

    public boolean isOnFire() { return false; }

    public boolean isSpectator() { return false; }

    /** Damage from the source; the stand-in's plain entities take none. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    public boolean isIgnoringBlockTriggers() { return false; }

    public boolean canUsePortal(boolean allowPassengers) { return vehicle == null || allowPassengers; }

    /**
     * Only this entity's vehicle field is set. Unlike the game, the vehicle's passenger list is
     * not updated and no riding checks are made.
     */
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        if (vehicle == this) return false;
        this.vehicle = vehicle;
        return true;
    }

    public void stopRiding() { vehicle = null; }

    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    /**
     * The motion is dropped here. The game stores it as the entity's velocity.
     */
    public void setDeltaMovement(Vec3 motion) {}

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public void setRot(float yRot, float xRot) { this.yRot = yRot; this.xRot = xRot; }

    // The stand-in keeps no previous-tick position.
    public Vec3 oldPosition() { return position(); }

    /**
     * This is always 0 here, so getEyePosition equals the feet position. The game takes the height
     * from the entity's type and pose, which is 1.62 for a standing player.
     */
    public double getEyeHeight() { return 0.0; }

    public Vec3 getEyePosition() { return position().add(new Vec3(0, getEyeHeight(), 0)); }

    /** The unit vector the entity looks along. */
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /**
     * This stub uses a fixed box, 0.6 wide and 1.8 high, for every type. The game sizes the box
     * from the entity's dimensions.
     */
    public AABB getBoundingBox() {
        Vec3 p = position();
        return new AABB(p.x - 0.3, p.y, p.z - 0.3, p.x + 0.3, p.y + 1.8, p.z + 0.3);
    }

    public enum RemovalReason { KILLED, DISCARDED, CHANGED_DIMENSION }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public String getStringUUID() { return uuid.toString(); }

    public boolean isAlive() { return !isRemoved(); }

    private Vec3 position = new Vec3(0, 0, 0);

    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }

    public void setPos(Vec3 position) { this.position = position; }

    public Vec3 position() { return position; }

    public BlockPos blockPosition() { return BlockPos.containing(position); }

    public float distanceTo(Entity other) {
        Vec3 a = position, b = other.position();
        return (float) Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y) + (a.z - b.z) * (a.z - b.z));
    }

    public ChunkPos chunkPosition() { return ChunkPos.containing(blockPosition()); }

    /**
     * This is always the empty registry access here. The game returns its level's registry access.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public ProblemReporter.PathElement problemPath() { return this::getStringUUID; }

    /** Writes the persistent attachments through their codecs, under "fabric:attachments" as Fabric API does. */
    public void saveWithoutId(TagValueOutput output) {
        CompoundTag saved = new CompoundTag();
        attachments.forEach((type, value) -> store(saved, type, value));
        if (!saved.keySet().isEmpty()) output.buildResult().put("fabric:attachments", saved);
    }

    @SuppressWarnings("unchecked")
    private static <A> void store(CompoundTag saved, AttachmentType<A> type, Object value) {
        if (type.codec() != null) saved.store(type.identifier().toString(), type.codec(), NbtOps.INSTANCE, (A) value);
    }

    /** Reads back what saveWithoutId wrote. */
    public void load(CompoundTag tag) {
        if (!(tag.get("fabric:attachments") instanceof CompoundTag saved)) return;
        for (String id : saved.keySet()) {
            AttachmentType<?> type = AttachmentRegistry.persistent(Identifier.parse(id));
            if (type != null) read(type, saved.get(id));
        }
    }

    private <A> void read(AttachmentType<A> type, Tag saved) {
        type.codec().parse(NbtOps.INSTANCE, saved).result().ifPresent(value -> setAttached(type, value));
    }

    // Fabric API's attachment methods, which Fabric adds to every entity.
    @SuppressWarnings("unchecked")
    public <A> A getAttachedOrCreate(AttachmentType<A> type) {
        return (A) attachments.computeIfAbsent(type, ignored -> type.initializer().get());
    }

    @SuppressWarnings("unchecked")
    public <A> A getAttachedOrElse(AttachmentType<A> type, A fallback) {
        return (A) attachments.getOrDefault(type, fallback);
    }

    public <A> void setAttached(AttachmentType<A> type, A value) {
        if (value == null) attachments.remove(type); else attachments.put(type, value);
    }
}
