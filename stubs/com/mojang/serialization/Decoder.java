// Stand-in for DataFixerUpper's com.mojang.serialization.Decoder: decodes a value straight from the ops tree.
package com.mojang.serialization;

public interface Decoder<A> {
    <T> DataResult<A> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input);
    }
}
