// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: only the members better_claim calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) { super(source); }
}
