// Stand-in for Minecraft's net.minecraft.world.entity.EntityTypes: the entity types better_claim names.
package net.minecraft.world.entity;

public final class EntityTypes {
    public static final EntityType<Mob> CHICKEN = EntityType.register("chicken", MobCategory.CREATURE);
    public static final EntityType<Mob> ENDERMITE = EntityType.register("endermite", MobCategory.MONSTER);
}
