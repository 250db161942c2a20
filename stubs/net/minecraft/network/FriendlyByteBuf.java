// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: only the members better_claim calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import io.netty.util.ByteProcessor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;

/** Minecraft's wire format over a source buffer; every plain ByteBuf call, indices included, goes to the source. */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends ByteBuf {
    private final ByteBuf s;

    public FriendlyByteBuf(ByteBuf source) { s = source; }

    public FriendlyByteBuf writeVarInt(int value) { VarInt.write(s, value); return this; }
    public int readVarInt() { return (int) readVar(5); }

    public FriendlyByteBuf writeVarLong(long value) {
        for (; (value & ~0x7FL) != 0; value >>>= 7) s.writeByte((int) (value & 0x7F) | 0x80);
        s.writeByte((int) value);
        return this;
    }
    public long readVarLong() { return readVar(10); }

    private long readVar(int maxBytes) {
        long value = 0;
        for (int i = 0; i < maxBytes; i++) {
            byte b = s.readByte();
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new DecoderException("Variable-length number is longer than " + maxBytes + " bytes");
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) throw new EncoderException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        int bytes = ByteBufUtil.utf8Bytes(value), max = ByteBufUtil.utf8MaxBytes(maxLength);
        if (bytes > max) throw new EncoderException("String too big (was " + bytes + " bytes encoded, max " + max + ")");
        VarInt.write(s, bytes);
        ByteBufUtil.writeUtf8(s, value);
        return this;
    }

    public String readUtf(int maxLength) {
        int bytes = readVarInt(), max = ByteBufUtil.utf8MaxBytes(maxLength);
        if (bytes < 0 || bytes > max) throw new DecoderException("Bad string length " + bytes + " (max " + max + " bytes)");
        if (bytes > s.readableBytes()) throw new DecoderException("String length " + bytes + " exceeds the " + s.readableBytes() + " readable bytes");
        String value = s.readCharSequence(bytes, StandardCharsets.UTF_8).toString();
        if (value.length() > maxLength) throw new DecoderException("String too long (" + value.length() + " characters, max " + maxLength + ")");
        return value;
    }

    public FriendlyByteBuf writeUUID(UUID id) { s.writeLong(id.getMostSignificantBits()); s.writeLong(id.getLeastSignificantBits()); return this; }
    public UUID readUUID() { return new UUID(s.readLong(), s.readLong()); }

    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> type) {
        T[] values = type.getEnumConstants();
        int ordinal = readVarInt();
        // An ordinal outside the constants gives a DecoderException in this stub, unlike
        // Minecraft, which indexes the enum's constants array with the read value directly and so
        // throws ArrayIndexOutOfBoundsException.
        if (ordinal < 0 || ordinal >= values.length) throw new DecoderException("Bad " + type.getSimpleName() + " ordinal " + ordinal);
        return values[ordinal];
    }

    public <T> void writeNullable(T value, StreamEncoder<? super FriendlyByteBuf, T> encoder) {
        s.writeBoolean(value != null);
        if (value != null) encoder.encode(this, value);
    }
    public <T> T readNullable(StreamDecoder<? super FriendlyByteBuf, T> decoder) { return s.readBoolean() ? decoder.decode(this) : null; }

    // Netty's ByteBuf and ReferenceCounted methods, all delegated to the source.
    public int refCnt() { return s.refCnt(); }
    public boolean release() { return s.release(); }
    public boolean release(int a) { return s.release(a); }
    public int capacity() { return s.capacity(); }
    public ByteBuf capacity(int a) { s.capacity(a); return this; }
    public int maxCapacity() { return s.maxCapacity(); }
    public ByteBufAllocator alloc() { return s.alloc(); }
    public ByteOrder order() { return s.order(); }
    public ByteBuf order(ByteOrder a) { return s.order(a); }
    public ByteBuf unwrap() { return s; }
    public boolean isDirect() { return s.isDirect(); }
    public boolean isReadOnly() { return s.isReadOnly(); }
    public ByteBuf asReadOnly() { return s.asReadOnly(); }
    public int readerIndex() { return s.readerIndex(); }
    public ByteBuf readerIndex(int a) { s.readerIndex(a); return this; }
    public int writerIndex() { return s.writerIndex(); }
    public ByteBuf writerIndex(int a) { s.writerIndex(a); return this; }
    public ByteBuf setIndex(int a, int b) { s.setIndex(a, b); return this; }
    public int readableBytes() { return s.readableBytes(); }
    public int writableBytes() { return s.writableBytes(); }
    public int maxWritableBytes() { return s.maxWritableBytes(); }
    public boolean isReadable() { return s.isReadable(); }
    public boolean isReadable(int a) { return s.isReadable(a); }
    public boolean isWritable() { return s.isWritable(); }
    public boolean isWritable(int a) { return s.isWritable(a); }
    public ByteBuf clear() { s.clear(); return this; }
    public ByteBuf markReaderIndex() { s.markReaderIndex(); return this; }
    public ByteBuf resetReaderIndex() { s.resetReaderIndex(); return this; }
    public ByteBuf markWriterIndex() { s.markWriterIndex(); return this; }
    public ByteBuf resetWriterIndex() { s.resetWriterIndex(); return this; }
    public ByteBuf discardReadBytes() { s.discardReadBytes(); return this; }
    public ByteBuf discardSomeReadBytes() { s.discardSomeReadBytes(); return this; }
    public ByteBuf ensureWritable(int a) { s.ensureWritable(a); return this; }
    public int ensureWritable(int a, boolean b) { return s.ensureWritable(a, b); }
    public boolean getBoolean(int a) { return s.getBoolean(a); }
    public byte getByte(int a) { return s.getByte(a); }
    public short getUnsignedByte(int a) { return s.getUnsignedByte(a); }
    public short getShort(int a) { return s.getShort(a); }
    public short getShortLE(int a) { return s.getShortLE(a); }
    public int getUnsignedShort(int a) { return s.getUnsignedShort(a); }
    public int getUnsignedShortLE(int a) { return s.getUnsignedShortLE(a); }
    public int getMedium(int a) { return s.getMedium(a); }
    public int getMediumLE(int a) { return s.getMediumLE(a); }
    public int getUnsignedMedium(int a) { return s.getUnsignedMedium(a); }
    public int getUnsignedMediumLE(int a) { return s.getUnsignedMediumLE(a); }
    public int getInt(int a) { return s.getInt(a); }
    public int getIntLE(int a) { return s.getIntLE(a); }
    public long getUnsignedInt(int a) { return s.getUnsignedInt(a); }
    public long getUnsignedIntLE(int a) { return s.getUnsignedIntLE(a); }
    public long getLong(int a) { return s.getLong(a); }
    public long getLongLE(int a) { return s.getLongLE(a); }
    public char getChar(int a) { return s.getChar(a); }
    public float getFloat(int a) { return s.getFloat(a); }
    public double getDouble(int a) { return s.getDouble(a); }
    public ByteBuf getBytes(int a, ByteBuf b) { s.getBytes(a, b); return this; }
    public ByteBuf getBytes(int a, ByteBuf b, int c) { s.getBytes(a, b, c); return this; }
    public ByteBuf getBytes(int a, ByteBuf b, int c, int d) { s.getBytes(a, b, c, d); return this; }
    public ByteBuf getBytes(int a, byte[] b) { s.getBytes(a, b); return this; }
    public ByteBuf getBytes(int a, byte[] b, int c, int d) { s.getBytes(a, b, c, d); return this; }
    public ByteBuf getBytes(int a, ByteBuffer b) { s.getBytes(a, b); return this; }
    public ByteBuf getBytes(int a, OutputStream b, int c) throws IOException { s.getBytes(a, b, c); return this; }
    public int getBytes(int a, GatheringByteChannel b, int c) throws IOException { return s.getBytes(a, b, c); }
    public int getBytes(int a, FileChannel b, long c, int d) throws IOException { return s.getBytes(a, b, c, d); }
    public CharSequence getCharSequence(int a, int b, Charset c) { return s.getCharSequence(a, b, c); }
    public ByteBuf setBoolean(int a, boolean b) { s.setBoolean(a, b); return this; }
    public ByteBuf setByte(int a, int b) { s.setByte(a, b); return this; }
    public ByteBuf setShort(int a, int b) { s.setShort(a, b); return this; }
    public ByteBuf setShortLE(int a, int b) { s.setShortLE(a, b); return this; }
    public ByteBuf setMedium(int a, int b) { s.setMedium(a, b); return this; }
    public ByteBuf setMediumLE(int a, int b) { s.setMediumLE(a, b); return this; }
    public ByteBuf setInt(int a, int b) { s.setInt(a, b); return this; }
    public ByteBuf setIntLE(int a, int b) { s.setIntLE(a, b); return this; }
    public ByteBuf setLong(int a, long b) { s.setLong(a, b); return this; }
    public ByteBuf setLongLE(int a, long b) { s.setLongLE(a, b); return this; }
    public ByteBuf setChar(int a, int b) { s.setChar(a, b); return this; }
    public ByteBuf setFloat(int a, float b) { s.setFloat(a, b); return this; }
    public ByteBuf setDouble(int a, double b) { s.setDouble(a, b); return this; }
    public ByteBuf setBytes(int a, ByteBuf b) { s.setBytes(a, b); return this; }
    public ByteBuf setBytes(int a, ByteBuf b, int c) { s.setBytes(a, b, c); return this; }
    public ByteBuf setBytes(int a, ByteBuf b, int c, int d) { s.setBytes(a, b, c, d); return this; }
    public ByteBuf setBytes(int a, byte[] b) { s.setBytes(a, b); return this; }
    public ByteBuf setBytes(int a, byte[] b, int c, int d) { s.setBytes(a, b, c, d); return this; }
    public ByteBuf setBytes(int a, ByteBuffer b) { s.setBytes(a, b); return this; }
    public int setBytes(int a, InputStream b, int c) throws IOException { return s.setBytes(a, b, c); }
    public int setBytes(int a, ScatteringByteChannel b, int c) throws IOException { return s.setBytes(a, b, c); }
    public int setBytes(int a, FileChannel b, long c, int d) throws IOException { return s.setBytes(a, b, c, d); }
    public ByteBuf setZero(int a, int b) { s.setZero(a, b); return this; }
    public int setCharSequence(int a, CharSequence b, Charset c) { return s.setCharSequence(a, b, c); }
    public boolean readBoolean() { return s.readBoolean(); }
    public byte readByte() { return s.readByte(); }
    public short readUnsignedByte() { return s.readUnsignedByte(); }
    public short readShort() { return s.readShort(); }
    public short readShortLE() { return s.readShortLE(); }
    public int readUnsignedShort() { return s.readUnsignedShort(); }
    public int readUnsignedShortLE() { return s.readUnsignedShortLE(); }
    public int readMedium() { return s.readMedium(); }
    public int readMediumLE() { return s.readMediumLE(); }
    public int readUnsignedMedium() { return s.readUnsignedMedium(); }
    public int readUnsignedMediumLE() { return s.readUnsignedMediumLE(); }
    public int readInt() { return s.readInt(); }
    public int readIntLE() { return s.readIntLE(); }
    public long readUnsignedInt() { return s.readUnsignedInt(); }
    public long readUnsignedIntLE() { return s.readUnsignedIntLE(); }
    public long readLong() { return s.readLong(); }
    public long readLongLE() { return s.readLongLE(); }
    public char readChar() { return s.readChar(); }
    public float readFloat() { return s.readFloat(); }
    public double readDouble() { return s.readDouble(); }
    public ByteBuf readBytes(int a) { return s.readBytes(a); }
    public ByteBuf readSlice(int a) { return s.readSlice(a); }
    public ByteBuf readRetainedSlice(int a) { return s.readRetainedSlice(a); }
    public ByteBuf readBytes(ByteBuf a) { s.readBytes(a); return this; }
    public ByteBuf readBytes(ByteBuf a, int b) { s.readBytes(a, b); return this; }
    public ByteBuf readBytes(ByteBuf a, int b, int c) { s.readBytes(a, b, c); return this; }
    public ByteBuf readBytes(byte[] a) { s.readBytes(a); return this; }
    public ByteBuf readBytes(byte[] a, int b, int c) { s.readBytes(a, b, c); return this; }
    public ByteBuf readBytes(ByteBuffer a) { s.readBytes(a); return this; }
    public ByteBuf readBytes(OutputStream a, int b) throws IOException { s.readBytes(a, b); return this; }
    public int readBytes(GatheringByteChannel a, int b) throws IOException { return s.readBytes(a, b); }
    public CharSequence readCharSequence(int a, Charset b) { return s.readCharSequence(a, b); }
    public int readBytes(FileChannel a, long b, int c) throws IOException { return s.readBytes(a, b, c); }
    public ByteBuf skipBytes(int a) { s.skipBytes(a); return this; }
    public ByteBuf writeBoolean(boolean a) { s.writeBoolean(a); return this; }
    public ByteBuf writeByte(int a) { s.writeByte(a); return this; }
    public ByteBuf writeShort(int a) { s.writeShort(a); return this; }
    public ByteBuf writeShortLE(int a) { s.writeShortLE(a); return this; }
    public ByteBuf writeMedium(int a) { s.writeMedium(a); return this; }
    public ByteBuf writeMediumLE(int a) { s.writeMediumLE(a); return this; }
    public ByteBuf writeInt(int a) { s.writeInt(a); return this; }
    public ByteBuf writeIntLE(int a) { s.writeIntLE(a); return this; }
    public ByteBuf writeLong(long a) { s.writeLong(a); return this; }
    public ByteBuf writeLongLE(long a) { s.writeLongLE(a); return this; }
    public ByteBuf writeChar(int a) { s.writeChar(a); return this; }
    public ByteBuf writeFloat(float a) { s.writeFloat(a); return this; }
    public ByteBuf writeDouble(double a) { s.writeDouble(a); return this; }
    public ByteBuf writeBytes(ByteBuf a) { s.writeBytes(a); return this; }
    public ByteBuf writeBytes(ByteBuf a, int b) { s.writeBytes(a, b); return this; }
    public ByteBuf writeBytes(ByteBuf a, int b, int c) { s.writeBytes(a, b, c); return this; }
    public ByteBuf writeBytes(byte[] a) { s.writeBytes(a); return this; }
    public ByteBuf writeBytes(byte[] a, int b, int c) { s.writeBytes(a, b, c); return this; }
    public ByteBuf writeBytes(ByteBuffer a) { s.writeBytes(a); return this; }
    public int writeBytes(InputStream a, int b) throws IOException { return s.writeBytes(a, b); }
    public int writeBytes(ScatteringByteChannel a, int b) throws IOException { return s.writeBytes(a, b); }
    public int writeBytes(FileChannel a, long b, int c) throws IOException { return s.writeBytes(a, b, c); }
    public ByteBuf writeZero(int a) { s.writeZero(a); return this; }
    public int writeCharSequence(CharSequence a, Charset b) { return s.writeCharSequence(a, b); }
    public int indexOf(int a, int b, byte c) { return s.indexOf(a, b, c); }
    public int bytesBefore(byte a) { return s.bytesBefore(a); }
    public int bytesBefore(int a, byte b) { return s.bytesBefore(a, b); }
    public int bytesBefore(int a, int b, byte c) { return s.bytesBefore(a, b, c); }
    public int forEachByte(ByteProcessor a) { return s.forEachByte(a); }
    public int forEachByte(int a, int b, ByteProcessor c) { return s.forEachByte(a, b, c); }
    public int forEachByteDesc(ByteProcessor a) { return s.forEachByteDesc(a); }
    public int forEachByteDesc(int a, int b, ByteProcessor c) { return s.forEachByteDesc(a, b, c); }
    public ByteBuf copy() { return s.copy(); }
    public ByteBuf copy(int a, int b) { return s.copy(a, b); }
    public ByteBuf slice() { return s.slice(); }
    public ByteBuf retainedSlice() { return s.retainedSlice(); }
    public ByteBuf slice(int a, int b) { return s.slice(a, b); }
    public ByteBuf retainedSlice(int a, int b) { return s.retainedSlice(a, b); }
    public ByteBuf duplicate() { return s.duplicate(); }
    public ByteBuf retainedDuplicate() { return s.retainedDuplicate(); }
    public int nioBufferCount() { return s.nioBufferCount(); }
    public ByteBuffer nioBuffer() { return s.nioBuffer(); }
    public ByteBuffer nioBuffer(int a, int b) { return s.nioBuffer(a, b); }
    public ByteBuffer internalNioBuffer(int a, int b) { return s.internalNioBuffer(a, b); }
    public ByteBuffer[] nioBuffers() { return s.nioBuffers(); }
    public ByteBuffer[] nioBuffers(int a, int b) { return s.nioBuffers(a, b); }
    public boolean hasArray() { return s.hasArray(); }
    public byte[] array() { return s.array(); }
    public int arrayOffset() { return s.arrayOffset(); }
    public boolean hasMemoryAddress() { return s.hasMemoryAddress(); }
    public long memoryAddress() { return s.memoryAddress(); }
    public String toString(Charset a) { return s.toString(a); }
    public String toString(int a, int b, Charset c) { return s.toString(a, b, c); }
    public int hashCode() { return s.hashCode(); }
    public boolean equals(Object a) { return s.equals(a); }
    public int compareTo(ByteBuf a) { return s.compareTo(a); }
    public String toString() { return s.toString(); }
    public ByteBuf retain(int a) { s.retain(a); return this; }
    public ByteBuf retain() { s.retain(); return this; }
    public ByteBuf touch() { s.touch(); return this; }
    public ByteBuf touch(Object a) { s.touch(a); return this; }
}
