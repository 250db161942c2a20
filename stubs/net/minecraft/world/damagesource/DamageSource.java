// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: nothing deals damage in the stand-in, so no
// source exists and the members answer plainly.
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    public boolean is(TagKey<DamageType> tag) { return false; }

    public Entity getEntity() { return null; }

    public Entity getDirectEntity() { return null; }
}
