// Stand-in for Minecraft's net.minecraft.tags.DamageTypeTags: only the tags better_claim names.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> IS_EXPLOSION = new TagKey<>(Identifier.withDefaultNamespace("is_explosion"));
    public static final TagKey<DamageType> IS_FIRE = new TagKey<>(Identifier.withDefaultNamespace("is_fire"));
}
