// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: an entity kind with its spawn category, registered by id.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class EntityType<T extends Entity> {
    /**
     * PLAYER and MARKER are typed by Entity in this stub, where Minecraft types them by Player and
     * Marker.
     */
    public static final EntityType<Entity> PLAYER = register("player", MobCategory.MISC);
    public static final EntityType<Entity> MARKER = register("marker", MobCategory.MISC);
    private final MobCategory category;

    public EntityType(MobCategory category) { this.category = category; }

    public MobCategory getCategory() { return category; }

    static <T extends Entity> EntityType<T> register(String path, MobCategory category) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(path), new EntityType<>(category));
    }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }
}
