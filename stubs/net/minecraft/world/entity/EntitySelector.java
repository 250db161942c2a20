// Stand-in for Minecraft's net.minecraft.world.entity.EntitySelector: only the filter better_claim uses.
package net.minecraft.world.entity;

import java.util.function.Predicate;

public final class EntitySelector {
    public static final Predicate<Entity> NO_SPECTATORS = entity -> !entity.isSpectator();
}
