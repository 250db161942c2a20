// Stand-in for Minecraft's net.minecraft.server.dialog.action.CustomAll: only the members better_claim calls.
package net.minecraft.server.dialog.action;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

public record CustomAll(Identifier id, Optional<CompoundTag> additions) implements Action {
}
