// Stand-in for DataFixerUpper's com.mojang.serialization.ListBuilder: list items appended to a prefix.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Stream;

public final class ListBuilder<T> {
    private final DynamicOps<T> ops;
    private final List<T> items = new ArrayList<>();
    private Supplier<String> error;

    ListBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    /**
     * Keeps the first error only, with no partial list; the library joins all errors.
     */
    public ListBuilder<T> add(DataResult<T> value) {
        if (value.error == null) items.add(value.value);
        else if (error == null) error = value.error;
        return this;
    }

    public DataResult<T> build(T prefix) {
        if (error != null) return DataResult.error(error);
        if (Objects.equals(prefix, ops.empty())) return DataResult.success(ops.createList(items.stream()));
        return ops.getList(prefix).map(old -> ops.createList(Stream.concat(old.stream(), items.stream())));
    }
}
