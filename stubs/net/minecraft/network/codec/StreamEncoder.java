// Stand-in for Minecraft's net.minecraft.network.codec.StreamEncoder: only the members better_claim calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buf, T value);
}
