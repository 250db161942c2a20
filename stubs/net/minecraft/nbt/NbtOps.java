// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: DynamicOps over the stand-in's NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag createString(String value) { return new StringTag(value); }
    @Override public Tag createBoolean(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }
    @Override public Tag createList(Stream<Tag> values) { return new ListTag(values.toList()); }

    @Override
    public Tag createNumeric(Number value) {
        return switch (value) {
            case Byte b -> new ByteTag(b);
            case Integer i -> new IntTag(i);
            case Long l -> new LongTag(l);
            // A whole Double or Short such as 2.0 becomes IntTag 2 here, or a LongTag beyond int
            // range, where Minecraft's NbtOps keeps a double as DoubleTag and a short as ShortTag.
            default -> value.doubleValue() != value.longValue() ? new DoubleTag(value.doubleValue())
                    : value.longValue() == value.intValue() ? new IntTag(value.intValue())
                    : new LongTag(value.longValue());
        };
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return switch (input) {
            case ByteTag(byte v) -> DataResult.success(v);
            case IntTag(int v) -> DataResult.success(v);
            case LongTag(long v) -> DataResult.success(v);
            case DoubleTag(double v) -> DataResult.success(v);
            default -> DataResult.error(() -> "Not a number: " + input);
        };
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag(String v) ? DataResult.success(v)
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        // The whole int is tested here, so IntTag 256 reads as true, while DataFixerUpper's
        // default tests only the low byte and would read it as false.
        return getNumberValue(input).map(n -> n.intValue() != 0);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        return input instanceof ListTag list ? DataResult.success(list.tags)
                : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        return input instanceof CompoundTag tag ? DataResult.success(Collections.unmodifiableMap(tag.tags))
                : DataResult.error(() -> "Not a map: " + input);
    }

    /** Writes a tag tree in another ops' tree type. */
    static <T> T convert(DynamicOps<T> ops, Tag tag) {
        return switch (tag) {
            case EndTag e -> ops.empty();
            case ByteTag(byte v) -> ops.createNumeric(v);
            case IntTag(int v) -> ops.createNumeric(v);
            case LongTag(long v) -> ops.createNumeric(v);
            case DoubleTag(double v) -> ops.createNumeric(v);
            case StringTag(String v) -> ops.createString(v);
            case ListTag list -> ops.createList(list.tags.stream().map(t -> convert(ops, t)));
            case CompoundTag compound -> {
                Map<String, T> map = new LinkedHashMap<>();
                compound.tags.forEach((key, value) -> map.put(key, convert(ops, value)));
                yield ops.createMap(map);
            }
        };
    }

    /** Reads another ops' tree as a tag tree. */
    static <T> Tag toTag(DynamicOps<T> ops, T input) {
        var map = ops.getMap(input).result();
        if (map.isPresent()) {
            CompoundTag tag = new CompoundTag();
            map.get().forEach((key, value) -> tag.put(key, toTag(ops, value)));
            return tag;
        }
        var list = ops.getList(input).result();
        if (list.isPresent()) return new ListTag(list.get().stream().map(value -> toTag(ops, value)).toList());
        var string = ops.getStringValue(input).result();
        if (string.isPresent()) return new StringTag(string.get());
        var number = ops.getNumberValue(input).result();
        if (number.isPresent()) return INSTANCE.createNumeric(number.get());
        var bool = ops.getBooleanValue(input).result();
        return bool.isPresent() ? INSTANCE.createBoolean(bool.get()) : EndTag.INSTANCE;
    }
}
