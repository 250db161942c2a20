// Stand-in for Minecraft's net.minecraft.network.VarInt: only the members better_claim calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public final class VarInt {
    /** Seven bits a byte, lowest first; the top bit says another byte follows (1 to 5 bytes). */
    public static ByteBuf write(ByteBuf buf, int value) {
        for (; (value & ~0x7F) != 0; value >>>= 7) buf.writeByte(value & 0x7F | 0x80);
        return buf.writeByte(value);
    }
}
