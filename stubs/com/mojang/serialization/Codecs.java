// Internal helper of the DataFixerUpper stand-in: builds codecs from lambdas over an erased tree type.
package com.mojang.serialization;

import java.util.Objects;
import java.util.function.BiFunction;

final class Codecs {
    interface Enc<A> {
        DataResult<Object> encode(A value, DynamicOps<Object> ops, Object prefix);
    }

    interface Dec<A> {
        DataResult<A> decode(DynamicOps<Object> ops, Object input);
    }

    @SuppressWarnings("unchecked")
    static <A> Codec<A> codec(Enc<A> enc, Dec<A> dec) {
        return new Codec<>() {
            public <T> DataResult<T> encode(A value, DynamicOps<T> ops, T prefix) {
                return (DataResult<T>) enc.encode(value, (DynamicOps<Object>) ops, prefix);
            }

            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return dec.decode((DynamicOps<Object>) ops, input);
            }
        };
    }

    @SuppressWarnings("unchecked")
    static <A> MapCodec<A> mapCodec(Enc<A> enc, Dec<A> dec) {
        return new MapCodec<>() {
            public <T> DataResult<T> encode(A value, DynamicOps<T> ops, T prefix) {
                return (DataResult<T>) enc.encode(value, (DynamicOps<Object>) ops, prefix);
            }

            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return dec.decode((DynamicOps<Object>) ops, input);
            }
        };
    }

    static <A> Codec<A> primitive(BiFunction<DynamicOps<Object>, A, Object> create, Dec<A> dec) {
        return codec((value, ops, prefix) -> Objects.equals(prefix, ops.empty())
                ? DataResult.success(create.apply(ops, value))
                : DataResult.error(() -> "Cannot merge " + value + " into " + prefix), dec);
    }
}
