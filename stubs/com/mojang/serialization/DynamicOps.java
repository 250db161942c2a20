// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: the tree operations the stand-in codecs need.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createBoolean(boolean value);

    T createList(Stream<T> values);

    /**
     * Keys here are plain strings; the library's createMap takes keys of the ops' own type T.
     */
    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);

    default T createInt(int value) {
        return createNumeric(value);
    }

    default boolean compressMaps() {
        return false;
    }

    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder<>(this);
    }

    default ListBuilder<T> listBuilder() {
        return new ListBuilder<>(this);
    }
}
