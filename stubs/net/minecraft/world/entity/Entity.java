// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only the members better_claim calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueOutput;

public class Entity {
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private final UUID uuid = UUID.randomUUID();

    public UUID getUUID() { return uuid; }

    public String getStringUUID() { return uuid.toString(); }

    public boolean isAlive() { return true; }

    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public ProblemReporter.PathElement problemPath() { return this::getStringUUID; }

    public void saveWithoutId(TagValueOutput output) {}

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
