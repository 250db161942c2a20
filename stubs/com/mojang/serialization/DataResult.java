// Stand-in for DataFixerUpper's com.mojang.serialization.DataResult: a value or an error (no partials).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    final R value;
    final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public <U> DataResult<U> map(Function<? super R, ? extends U> function) {
        return error == null ? success(function.apply(value)) : cast();
    }

    /**
     * flatMap is package-private in this stub, unlike DataFixerUpper's public DataResult.flatMap,
     * so only code in this package can chain with it.
     */
    @SuppressWarnings("unchecked")
    <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<? extends U>> function) {
        return error == null ? (DataResult<U>) function.apply(value) : cast();
    }

    @SuppressWarnings("unchecked")
    <U> DataResult<U> cast() {
        return (DataResult<U>) this;
    }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error.get());
        return value;
    }

    @Override
    public String toString() {
        return error == null ? "DataResult.success[" + value + "]" : "DataResult.error[" + error.get() + "]";
    }
}
