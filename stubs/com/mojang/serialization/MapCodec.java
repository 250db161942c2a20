// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec: codec for some fields of a map.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

/**
 * Unlike DataFixerUpper's MapCodec, this encodes into a prefix value, not a RecordBuilder.
 */
public interface MapCodec<A> extends Encoder<A>, Decoder<A> {
    default <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(getter, this);
    }
}
