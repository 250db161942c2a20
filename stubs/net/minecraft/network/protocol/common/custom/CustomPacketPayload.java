// Stand-in for Minecraft's net.minecraft.network.protocol.common.custom.CustomPacketPayload: only the members better_claim calls.
package net.minecraft.network.protocol.common.custom;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamMemberEncoder;
import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {}

    /** A codec from the payload's own write method and its buffer-reading constructor or factory. */
    static <B extends ByteBuf, T extends CustomPacketPayload> StreamCodec<B, T> codec(StreamMemberEncoder<B, T> encoder, StreamDecoder<B, T> decoder) {
        return new StreamCodec<>() {
            @Override public T decode(B buf) { return decoder.decode(buf); }
            @Override public void encode(B buf, T value) { encoder.encode(value, buf); }
        };
    }
}
