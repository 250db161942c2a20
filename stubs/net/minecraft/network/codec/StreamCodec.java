// Stand-in for Minecraft's net.minecraft.network.codec.StreamCodec: only the members better_claim calls.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {
    /** Writes nothing and always decodes to the given value. */
    static <B, V> StreamCodec<B, V> unit(V value) {
        return new StreamCodec<>() {
            @Override public V decode(B buf) { return value; }
            @Override public void encode(B buf, V v) {
                if (!value.equals(v)) throw new IllegalStateException("Can't encode '" + v + "', expected '" + value + "'");
            }
        };
    }
}
