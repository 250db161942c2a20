// Stand-in for Minecraft's net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket: only the members better_claim calls.
package net.minecraft.network.protocol.common;

import java.util.Optional;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

public record ServerboundCustomClickActionPacket(Identifier id, Optional<Tag> payload) {
}
