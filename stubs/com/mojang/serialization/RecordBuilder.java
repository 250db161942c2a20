// Stand-in for DataFixerUpper's com.mojang.serialization.RecordBuilder: map entries merged into a prefix.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

public final class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<String, T> entries = new LinkedHashMap<>();
    private Supplier<String> error;

    RecordBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public RecordBuilder<T> add(String key, T value) {
        entries.put(key, value);
        return this;
    }

    /**
     * Keeps the first error only, with no partial map; the library joins all errors.
     */
    public RecordBuilder<T> add(String key, DataResult<T> value) {
        if (value.error == null) entries.put(key, value.value);
        else if (error == null) error = value.error;
        return this;
    }

    public DataResult<T> build(T prefix) {
        if (error != null) return DataResult.error(error);
        if (Objects.equals(prefix, ops.empty())) return DataResult.success(ops.createMap(entries));
        return ops.getMap(prefix).map(old -> {
            Map<String, T> all = new LinkedHashMap<>(old);
            all.putAll(entries);
            return ops.createMap(all);
        });
    }
}
