// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: the binary NBT format, plain and gzip-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    public static CompoundTag read(DataInput in) throws IOException {
        if (in.readByte() != 10) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(in, 10);
    }

    /**
     * The accounter is ignored and nesting depth is not counted, so no size or depth limit
     * applies, unlike Minecraft, which throws once a limit is passed.
     */
    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(path))))) {
            return read(in);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(Files.newOutputStream(path))))) {
            out.writeByte(10);
            out.writeUTF("");
            writePayload(out, tag);
        }
    }

    private static int id(Tag tag) {
        return switch (tag) {
            case EndTag t -> 0;
            case ByteTag t -> 1;
            case IntTag t -> 3;
            case LongTag t -> 4;
            case DoubleTag t -> 6;
            case StringTag t -> 8;
            case ListTag t -> 9;
            case CompoundTag t -> 10;
        };
    }

    static void writePayload(DataOutput out, Tag tag) throws IOException {
        switch (tag) {
            case EndTag t -> { }
            case ByteTag(byte v) -> out.writeByte(v);
            case IntTag(int v) -> out.writeInt(v);
            case LongTag(long v) -> out.writeLong(v);
            case DoubleTag(double v) -> out.writeDouble(v);
            case StringTag(String v) -> out.writeUTF(v);
            case ListTag list -> {
                // A list of mixed types is written as compounds, each holding its item under the key "".
                int type = list.tags.isEmpty() ? 0 : id(list.tags.getFirst());
                boolean mixed = list.tags.stream().anyMatch(t -> id(t) != type);
                out.writeByte(mixed ? 10 : type);
                out.writeInt(list.tags.size());
                for (Tag item : list.tags) writePayload(out, mixed ? wrap(item) : item);
            }
            case CompoundTag compound -> {
                for (var entry : compound.tags.entrySet()) {
                    out.writeByte(id(entry.getValue()));
                    out.writeUTF(entry.getKey());
                    writePayload(out, entry.getValue());
                }
                out.writeByte(0);
            }
        }
    }

    private static CompoundTag wrap(Tag item) {
        CompoundTag wrapper = new CompoundTag();
        wrapper.put("", item);
        return wrapper;
    }

    private static Tag readPayload(DataInput in, int type) throws IOException {
        return switch (type) {
            case 0 -> EndTag.INSTANCE;
            case 1 -> new ByteTag(in.readByte());
            case 3 -> new IntTag(in.readInt());
            case 4 -> new LongTag(in.readLong());
            case 6 -> new DoubleTag(in.readDouble());
            case 8 -> new StringTag(in.readUTF());
            case 9 -> {
                int itemType = in.readByte();
                int size = in.readInt();
                List<Tag> items = new ArrayList<>(size);
                for (int index = 0; index < size; index++) items.add(readPayload(in, itemType));
                boolean wrapped = itemType == 10 && size > 0 && items.stream()
                        .allMatch(t -> ((CompoundTag) t).tags.size() == 1 && ((CompoundTag) t).contains(""));
                yield new ListTag(wrapped ? items.stream().map(t -> ((CompoundTag) t).get("")).toList() : items);
            }
            case 10 -> {
                CompoundTag compound = new CompoundTag();
                for (int itemType; (itemType = in.readByte()) != 0; ) {
                    compound.put(in.readUTF(), readPayload(in, itemType));
                }
                yield compound;
            }
            // Types 2, 5, 7, 11 and 12 fail here, though Minecraft reads short, float and array
            // tags.
            default -> throw new IOException("Unsupported NBT tag type " + type);
        };
    }
}
