// Stand-in for Minecraft's net.minecraft.resources.RegistryOps: ops that delegate every call to the wrapped ops.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> ops;

    /**
     * Takes no registry lookup, unlike Minecraft's RegistryOps, which is built from ops and a
     * registry provider and gives codecs access to registries.
     */
    public RegistryOps(DynamicOps<T> ops) {
        this.ops = ops;
    }

    @Override public T empty() { return ops.empty(); }
    @Override public T createNumeric(Number value) { return ops.createNumeric(value); }
    @Override public T createString(String value) { return ops.createString(value); }
    @Override public T createBoolean(boolean value) { return ops.createBoolean(value); }
    @Override public T createList(Stream<T> values) { return ops.createList(values); }
    @Override public T createMap(Map<String, T> entries) { return ops.createMap(entries); }
    @Override public DataResult<Number> getNumberValue(T input) { return ops.getNumberValue(input); }
    @Override public DataResult<String> getStringValue(T input) { return ops.getStringValue(input); }
    @Override public DataResult<Boolean> getBooleanValue(T input) { return ops.getBooleanValue(input); }
    @Override public DataResult<List<T>> getList(T input) { return ops.getList(input); }
    @Override public DataResult<Map<String, T>> getMap(T input) { return ops.getMap(input); }
    @Override public boolean compressMaps() { return ops.compressMaps(); }
}
