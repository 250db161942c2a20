// Stand-in for DataFixerUpper's com.mojang.serialization.Codec: only the members better_claim calls.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> extends Encoder<A>, Decoder<A> {
    Codec<String> STRING = Codecs.primitive(DynamicOps::createString, DynamicOps::getStringValue);
    Codec<Integer> INT = Codecs.primitive(DynamicOps::createNumeric,
            (ops, in) -> ops.getNumberValue(in).map(Number::intValue));
    Codec<Long> LONG = Codecs.primitive(DynamicOps::createNumeric,
            (ops, in) -> ops.getNumberValue(in).map(Number::longValue));
    Codec<Float> FLOAT = Codecs.primitive(DynamicOps::createNumeric,
            (ops, in) -> ops.getNumberValue(in).map(Number::floatValue));
    Codec<Boolean> BOOL = Codecs.primitive(DynamicOps::createBoolean, DynamicOps::getBooleanValue);

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return Codecs.codec(encoder::encode, decoder::decode);
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    /**
     * Decoding stops at the first bad key or value and keeps nothing, unlike DataFixerUpper's map
     * codec, which returns the errors with a partial map of the entries that decoded.
     */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        return Codecs.codec((map, ops, prefix) -> {
            RecordBuilder<Object> out = ops.mapBuilder();
            for (Map.Entry<K, V> entry : map.entrySet()) {
                DataResult<String> key = keys.encodeStart(ops, entry.getKey()).flatMap(ops::getStringValue);
                if (key.error != null) return key.cast();
                out.add(key.value, values.encodeStart(ops, entry.getValue()));
            }
            return out.build(prefix);
        }, (ops, in) -> ops.getMap(in).flatMap(entries -> {
            Map<K, V> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                DataResult<K> key = keys.decode(ops, ops.createString(entry.getKey()));
                if (key.error != null) return key.cast();
                DataResult<V> value = values.decode(ops, entry.getValue());
                if (value.error != null) return value.cast();
                out.put(key.value, value.value);
            }
            return DataResult.success(Collections.unmodifiableMap(out));
        }));
    }

    /**
     * The first element that fails ends decoding with only its error, unlike DataFixerUpper's list
     * codec, which goes through all elements and returns the errors with a partial list of the
     * good ones.
     */
    default Codec<List<A>> listOf() {
        return Codecs.codec((list, ops, prefix) -> {
            ListBuilder<Object> out = ops.listBuilder();
            for (A item : list) out.add(encodeStart(ops, item));
            return out.build(prefix);
        }, (ops, in) -> ops.getList(in).flatMap(items -> {
            List<A> out = new ArrayList<>(items.size());
            for (Object item : items) {
                DataResult<A> value = decode(ops, item);
                if (value.error != null) return value.cast();
                out.add(value.value);
            }
            return DataResult.success(Collections.unmodifiableList(out));
        }));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return Codecs.codec((value, ops, prefix) -> encode(from.apply(value), ops, prefix),
                (ops, in) -> decode(ops, in).map(to));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        return Codecs.codec((value, ops, prefix) -> encode(from.apply(value), ops, prefix),
                (ops, in) -> decode(ops, in).flatMap(to));
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return Codecs.codec((value, ops, prefix) -> check.apply(value).flatMap(v -> encode(v, ops, prefix)),
                (ops, in) -> decode(ops, in).flatMap(check));
    }

    default MapCodec<A> fieldOf(String name) {
        return Codecs.mapCodec(
                (value, ops, prefix) -> ops.mapBuilder().add(name, encodeStart(ops, value)).build(prefix),
                (ops, in) -> ops.getMap(in).flatMap(map -> map.containsKey(name) ? decode(ops, map.get(name))
                        : DataResult.error(() -> "No key " + name + " in " + map.keySet())));
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return Codecs.mapCodec((value, ops, prefix) -> {
            RecordBuilder<Object> out = ops.mapBuilder();
            value.ifPresent(v -> out.add(name, encodeStart(ops, v)));
            return out.build(prefix);
        }, (ops, in) -> ops.getMap(in).flatMap(map -> map.containsKey(name)
                ? decode(ops, map.get(name)).map(Optional::of) : DataResult.success(Optional.<A>empty())));
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        MapCodec<Optional<A>> optional = optionalFieldOf(name);
        return Codecs.mapCodec((value, ops, prefix) -> optional.encode(
                        Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value), ops, prefix),
                (ops, in) -> optional.decode(ops, in).map(value -> value.orElse(defaultValue)));
    }
}
