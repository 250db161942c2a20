// Stand-in for Minecraft's net.minecraft.network.codec.StreamDecoder: only the members better_claim calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buf);
}
