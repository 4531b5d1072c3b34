// Stand-in for Minecraft 1.21.1's PacketByteBuf (net.minecraft.network.PacketByteBuf): a ByteBuf that delegates to the netty buffer it wraps.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.util.UUID;

/**
 * Wraps a netty ByteBuf and forwards every ByteBuf call to it, plus the few Minecraft read and
 * write helpers listed first, which act on the wrapped buffer and return this wrapper so calls can
 * be chained. Where a forwarded netty call returns the wrapped buffer itself, the wrapper is
 * returned in its place, so chained calls stay on a class_2540. Any other buffer netty returns,
 * such as a slice, copy or duplicate, is passed back unwrapped. Reader and writer indices,
 * capacity and reference counts all live in the wrapped buffer, so the wrapper and the buffer it
 * wraps share them.
 */
public class class_2540 extends ByteBuf {
    private final ByteBuf parent;

    public class_2540(ByteBuf parent) {
        this.parent = parent;
    }

    // ---- Minecraft's own members (intermediary names the mod calls) ----

    /** readUuid: the most significant long, then the least significant one. */
    public UUID method_10790() {
        return new UUID(this.readLong(), this.readLong());
    }

    /** writeDouble. */
    public class_2540 method_52940(double value) { parent.writeDouble(value); return this; }

    /** writeFloat. */
    public class_2540 method_52941(float value) { parent.writeFloat(value); return this; }

    /** writeBoolean. */
    public class_2540 method_52964(boolean value) { parent.writeBoolean(value); return this; }

    /** readBytes(byte[]): fills the whole array from the reader index. */
    public class_2540 method_52979(byte[] dst) { parent.readBytes(dst); return this; }

    /** writeBytes(byte[]). */
    public class_2540 method_52983(byte[] src) { parent.writeBytes(src); return this; }

    /** skipBytes(int). */
    public class_2540 method_52994(int length) { parent.skipBytes(length); return this; }

    /** writeByte(int). */
    public class_2540 method_52997(int value) { parent.writeByte(value); return this; }

    /** writeInt(int). */
    public class_2540 method_53002(int value) { parent.writeInt(value); return this; }

    // ---- netty ByteBuf, delegated to the wrapped buffer ----

    @Override public int capacity() { return parent.capacity(); }
    @Override public ByteBuf capacity(int a0) { ByteBuf r = parent.capacity(a0); return r == parent ? this : r; }
    @Override public int maxCapacity() { return parent.maxCapacity(); }
    @Override public ByteBufAllocator alloc() { return parent.alloc(); }
    @Override public java.nio.ByteOrder order() { return parent.order(); }
    @Override public ByteBuf order(java.nio.ByteOrder a0) { ByteBuf r = parent.order(a0); return r == parent ? this : r; }
    @Override public ByteBuf unwrap() { ByteBuf r = parent.unwrap(); return r == parent ? this : r; }
    @Override public boolean isDirect() { return parent.isDirect(); }
    @Override public boolean isReadOnly() { return parent.isReadOnly(); }
    @Override public ByteBuf asReadOnly() { ByteBuf r = parent.asReadOnly(); return r == parent ? this : r; }
    @Override public int readerIndex() { return parent.readerIndex(); }
    @Override public ByteBuf readerIndex(int a0) { ByteBuf r = parent.readerIndex(a0); return r == parent ? this : r; }
    @Override public int writerIndex() { return parent.writerIndex(); }
    @Override public ByteBuf writerIndex(int a0) { ByteBuf r = parent.writerIndex(a0); return r == parent ? this : r; }
    @Override public ByteBuf setIndex(int a0, int a1) { ByteBuf r = parent.setIndex(a0, a1); return r == parent ? this : r; }
    @Override public int readableBytes() { return parent.readableBytes(); }
    @Override public int writableBytes() { return parent.writableBytes(); }
    @Override public int maxWritableBytes() { return parent.maxWritableBytes(); }
    @Override public boolean isReadable() { return parent.isReadable(); }
    @Override public boolean isReadable(int a0) { return parent.isReadable(a0); }
    @Override public boolean isWritable() { return parent.isWritable(); }
    @Override public boolean isWritable(int a0) { return parent.isWritable(a0); }
    @Override public ByteBuf clear() { ByteBuf r = parent.clear(); return r == parent ? this : r; }
    @Override public ByteBuf markReaderIndex() { ByteBuf r = parent.markReaderIndex(); return r == parent ? this : r; }
    @Override public ByteBuf resetReaderIndex() { ByteBuf r = parent.resetReaderIndex(); return r == parent ? this : r; }
    @Override public ByteBuf markWriterIndex() { ByteBuf r = parent.markWriterIndex(); return r == parent ? this : r; }
    @Override public ByteBuf resetWriterIndex() { ByteBuf r = parent.resetWriterIndex(); return r == parent ? this : r; }
    @Override public ByteBuf discardReadBytes() { ByteBuf r = parent.discardReadBytes(); return r == parent ? this : r; }
    @Override public ByteBuf discardSomeReadBytes() { ByteBuf r = parent.discardSomeReadBytes(); return r == parent ? this : r; }
    @Override public ByteBuf ensureWritable(int a0) { ByteBuf r = parent.ensureWritable(a0); return r == parent ? this : r; }
    @Override public int ensureWritable(int a0, boolean a1) { return parent.ensureWritable(a0, a1); }
    @Override public boolean getBoolean(int a0) { return parent.getBoolean(a0); }
    @Override public byte getByte(int a0) { return parent.getByte(a0); }
    @Override public short getUnsignedByte(int a0) { return parent.getUnsignedByte(a0); }
    @Override public short getShort(int a0) { return parent.getShort(a0); }
    @Override public short getShortLE(int a0) { return parent.getShortLE(a0); }
    @Override public int getUnsignedShort(int a0) { return parent.getUnsignedShort(a0); }
    @Override public int getUnsignedShortLE(int a0) { return parent.getUnsignedShortLE(a0); }
    @Override public int getMedium(int a0) { return parent.getMedium(a0); }
    @Override public int getMediumLE(int a0) { return parent.getMediumLE(a0); }
    @Override public int getUnsignedMedium(int a0) { return parent.getUnsignedMedium(a0); }
    @Override public int getUnsignedMediumLE(int a0) { return parent.getUnsignedMediumLE(a0); }
    @Override public int getInt(int a0) { return parent.getInt(a0); }
    @Override public int getIntLE(int a0) { return parent.getIntLE(a0); }
    @Override public long getUnsignedInt(int a0) { return parent.getUnsignedInt(a0); }
    @Override public long getUnsignedIntLE(int a0) { return parent.getUnsignedIntLE(a0); }
    @Override public long getLong(int a0) { return parent.getLong(a0); }
    @Override public long getLongLE(int a0) { return parent.getLongLE(a0); }
    @Override public char getChar(int a0) { return parent.getChar(a0); }
    @Override public float getFloat(int a0) { return parent.getFloat(a0); }
    @Override public double getDouble(int a0) { return parent.getDouble(a0); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1) { ByteBuf r = parent.getBytes(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2) { ByteBuf r = parent.getBytes(a0, a1, a2); return r == parent ? this : r; }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2, int a3) { ByteBuf r = parent.getBytes(a0, a1, a2, a3); return r == parent ? this : r; }
    @Override public ByteBuf getBytes(int a0, byte[] a1) { ByteBuf r = parent.getBytes(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { ByteBuf r = parent.getBytes(a0, a1, a2, a3); return r == parent ? this : r; }
    @Override public ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) { ByteBuf r = parent.getBytes(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException { ByteBuf r = parent.getBytes(a0, a1, a2); return r == parent ? this : r; }
    @Override public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException { return parent.getBytes(a0, a1, a2); }
    @Override public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return parent.getBytes(a0, a1, a2, a3); }
    @Override public CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) { return parent.getCharSequence(a0, a1, a2); }
    @Override public ByteBuf setBoolean(int a0, boolean a1) { ByteBuf r = parent.setBoolean(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf setByte(int a0, int a1) { ByteBuf r = parent.setByte(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf setShort(int a0, int a1) { ByteBuf r = parent.setShort(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf setShortLE(int a0, int a1) { ByteBuf r = parent.setShortLE(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf setMedium(int a0, int a1) { ByteBuf r = parent.setMedium(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf setMediumLE(int a0, int a1) { ByteBuf r = parent.setMediumLE(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf setInt(int a0, int a1) { ByteBuf r = parent.setInt(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf setIntLE(int a0, int a1) { ByteBuf r = parent.setIntLE(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf setLong(int a0, long a1) { ByteBuf r = parent.setLong(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf setLongLE(int a0, long a1) { ByteBuf r = parent.setLongLE(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf setChar(int a0, int a1) { ByteBuf r = parent.setChar(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf setFloat(int a0, float a1) { ByteBuf r = parent.setFloat(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf setDouble(int a0, double a1) { ByteBuf r = parent.setDouble(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1) { ByteBuf r = parent.setBytes(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2) { ByteBuf r = parent.setBytes(a0, a1, a2); return r == parent ? this : r; }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2, int a3) { ByteBuf r = parent.setBytes(a0, a1, a2, a3); return r == parent ? this : r; }
    @Override public ByteBuf setBytes(int a0, byte[] a1) { ByteBuf r = parent.setBytes(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { ByteBuf r = parent.setBytes(a0, a1, a2, a3); return r == parent ? this : r; }
    @Override public ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) { ByteBuf r = parent.setBytes(a0, a1); return r == parent ? this : r; }
    @Override public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException { return parent.setBytes(a0, a1, a2); }
    @Override public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException { return parent.setBytes(a0, a1, a2); }
    @Override public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return parent.setBytes(a0, a1, a2, a3); }
    @Override public ByteBuf setZero(int a0, int a1) { ByteBuf r = parent.setZero(a0, a1); return r == parent ? this : r; }
    @Override public int setCharSequence(int a0, CharSequence a1, java.nio.charset.Charset a2) { return parent.setCharSequence(a0, a1, a2); }
    @Override public boolean readBoolean() { return parent.readBoolean(); }
    @Override public byte readByte() { return parent.readByte(); }
    @Override public short readUnsignedByte() { return parent.readUnsignedByte(); }
    @Override public short readShort() { return parent.readShort(); }
    @Override public short readShortLE() { return parent.readShortLE(); }
    @Override public int readUnsignedShort() { return parent.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return parent.readUnsignedShortLE(); }
    @Override public int readMedium() { return parent.readMedium(); }
    @Override public int readMediumLE() { return parent.readMediumLE(); }
    @Override public int readUnsignedMedium() { return parent.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return parent.readUnsignedMediumLE(); }
    @Override public int readInt() { return parent.readInt(); }
    @Override public int readIntLE() { return parent.readIntLE(); }
    @Override public long readUnsignedInt() { return parent.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return parent.readUnsignedIntLE(); }
    @Override public long readLong() { return parent.readLong(); }
    @Override public long readLongLE() { return parent.readLongLE(); }
    @Override public char readChar() { return parent.readChar(); }
    @Override public float readFloat() { return parent.readFloat(); }
    @Override public double readDouble() { return parent.readDouble(); }
    @Override public ByteBuf readBytes(int a0) { ByteBuf r = parent.readBytes(a0); return r == parent ? this : r; }
    @Override public ByteBuf readSlice(int a0) { ByteBuf r = parent.readSlice(a0); return r == parent ? this : r; }
    @Override public ByteBuf readRetainedSlice(int a0) { ByteBuf r = parent.readRetainedSlice(a0); return r == parent ? this : r; }
    @Override public ByteBuf readBytes(ByteBuf a0) { ByteBuf r = parent.readBytes(a0); return r == parent ? this : r; }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1) { ByteBuf r = parent.readBytes(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1, int a2) { ByteBuf r = parent.readBytes(a0, a1, a2); return r == parent ? this : r; }
    @Override public ByteBuf readBytes(byte[] a0) { ByteBuf r = parent.readBytes(a0); return r == parent ? this : r; }
    @Override public ByteBuf readBytes(byte[] a0, int a1, int a2) { ByteBuf r = parent.readBytes(a0, a1, a2); return r == parent ? this : r; }
    @Override public ByteBuf readBytes(java.nio.ByteBuffer a0) { ByteBuf r = parent.readBytes(a0); return r == parent ? this : r; }
    @Override public ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException { ByteBuf r = parent.readBytes(a0, a1); return r == parent ? this : r; }
    @Override public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException { return parent.readBytes(a0, a1); }
    @Override public CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) { return parent.readCharSequence(a0, a1); }
    @Override public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return parent.readBytes(a0, a1, a2); }
    @Override public ByteBuf skipBytes(int a0) { ByteBuf r = parent.skipBytes(a0); return r == parent ? this : r; }
    @Override public ByteBuf writeBoolean(boolean a0) { ByteBuf r = parent.writeBoolean(a0); return r == parent ? this : r; }
    @Override public ByteBuf writeByte(int a0) { ByteBuf r = parent.writeByte(a0); return r == parent ? this : r; }
    @Override public ByteBuf writeShort(int a0) { ByteBuf r = parent.writeShort(a0); return r == parent ? this : r; }
    @Override public ByteBuf writeShortLE(int a0) { ByteBuf r = parent.writeShortLE(a0); return r == parent ? this : r; }
    @Override public ByteBuf writeMedium(int a0) { ByteBuf r = parent.writeMedium(a0); return r == parent ? this : r; }
    @Override public ByteBuf writeMediumLE(int a0) { ByteBuf r = parent.writeMediumLE(a0); return r == parent ? this : r; }
    @Override public ByteBuf writeInt(int a0) { ByteBuf r = parent.writeInt(a0); return r == parent ? this : r; }
    @Override public ByteBuf writeIntLE(int a0) { ByteBuf r = parent.writeIntLE(a0); return r == parent ? this : r; }
    @Override public ByteBuf writeLong(long a0) { ByteBuf r = parent.writeLong(a0); return r == parent ? this : r; }
    @Override public ByteBuf writeLongLE(long a0) { ByteBuf r = parent.writeLongLE(a0); return r == parent ? this : r; }
    @Override public ByteBuf writeChar(int a0) { ByteBuf r = parent.writeChar(a0); return r == parent ? this : r; }
    @Override public ByteBuf writeFloat(float a0) { ByteBuf r = parent.writeFloat(a0); return r == parent ? this : r; }
    @Override public ByteBuf writeDouble(double a0) { ByteBuf r = parent.writeDouble(a0); return r == parent ? this : r; }
    @Override public ByteBuf writeBytes(ByteBuf a0) { ByteBuf r = parent.writeBytes(a0); return r == parent ? this : r; }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1) { ByteBuf r = parent.writeBytes(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1, int a2) { ByteBuf r = parent.writeBytes(a0, a1, a2); return r == parent ? this : r; }
    @Override public ByteBuf writeBytes(byte[] a0) { ByteBuf r = parent.writeBytes(a0); return r == parent ? this : r; }
    @Override public ByteBuf writeBytes(byte[] a0, int a1, int a2) { ByteBuf r = parent.writeBytes(a0, a1, a2); return r == parent ? this : r; }
    @Override public ByteBuf writeBytes(java.nio.ByteBuffer a0) { ByteBuf r = parent.writeBytes(a0); return r == parent ? this : r; }
    @Override public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException { return parent.writeBytes(a0, a1); }
    @Override public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException { return parent.writeBytes(a0, a1); }
    @Override public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return parent.writeBytes(a0, a1, a2); }
    @Override public ByteBuf writeZero(int a0) { ByteBuf r = parent.writeZero(a0); return r == parent ? this : r; }
    @Override public int writeCharSequence(CharSequence a0, java.nio.charset.Charset a1) { return parent.writeCharSequence(a0, a1); }
    @Override public int indexOf(int a0, int a1, byte a2) { return parent.indexOf(a0, a1, a2); }
    @Override public int bytesBefore(byte a0) { return parent.bytesBefore(a0); }
    @Override public int bytesBefore(int a0, byte a1) { return parent.bytesBefore(a0, a1); }
    @Override public int bytesBefore(int a0, int a1, byte a2) { return parent.bytesBefore(a0, a1, a2); }
    @Override public int forEachByte(io.netty.util.ByteProcessor a0) { return parent.forEachByte(a0); }
    @Override public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) { return parent.forEachByte(a0, a1, a2); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor a0) { return parent.forEachByteDesc(a0); }
    @Override public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) { return parent.forEachByteDesc(a0, a1, a2); }
    @Override public ByteBuf copy() { ByteBuf r = parent.copy(); return r == parent ? this : r; }
    @Override public ByteBuf copy(int a0, int a1) { ByteBuf r = parent.copy(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf slice() { ByteBuf r = parent.slice(); return r == parent ? this : r; }
    @Override public ByteBuf retainedSlice() { ByteBuf r = parent.retainedSlice(); return r == parent ? this : r; }
    @Override public ByteBuf slice(int a0, int a1) { ByteBuf r = parent.slice(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf retainedSlice(int a0, int a1) { ByteBuf r = parent.retainedSlice(a0, a1); return r == parent ? this : r; }
    @Override public ByteBuf duplicate() { ByteBuf r = parent.duplicate(); return r == parent ? this : r; }
    @Override public ByteBuf retainedDuplicate() { ByteBuf r = parent.retainedDuplicate(); return r == parent ? this : r; }
    @Override public int nioBufferCount() { return parent.nioBufferCount(); }
    @Override public java.nio.ByteBuffer nioBuffer() { return parent.nioBuffer(); }
    @Override public java.nio.ByteBuffer nioBuffer(int a0, int a1) { return parent.nioBuffer(a0, a1); }
    @Override public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) { return parent.internalNioBuffer(a0, a1); }
    @Override public java.nio.ByteBuffer[] nioBuffers() { return parent.nioBuffers(); }
    @Override public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) { return parent.nioBuffers(a0, a1); }
    @Override public boolean hasArray() { return parent.hasArray(); }
    @Override public byte[] array() { return parent.array(); }
    @Override public int arrayOffset() { return parent.arrayOffset(); }
    @Override public boolean hasMemoryAddress() { return parent.hasMemoryAddress(); }
    @Override public long memoryAddress() { return parent.memoryAddress(); }
    @Override public String toString(java.nio.charset.Charset a0) { return parent.toString(a0); }
    @Override public String toString(int a0, int a1, java.nio.charset.Charset a2) { return parent.toString(a0, a1, a2); }
    @Override public int hashCode() { return parent.hashCode(); }
    @Override public boolean equals(Object a0) { return parent.equals(a0); }
    @Override public int compareTo(ByteBuf a0) { return parent.compareTo(a0); }
    /**
     * In this stub the text is the wrapped buffer's text inside "class_2540(...)", unlike the
     * game's PacketByteBuf, which returns the wrapped buffer's own toString unchanged.
     */
    @Override public String toString() { return "class_2540(" + parent + ")"; }
    @Override public ByteBuf retain(int a0) { ByteBuf r = parent.retain(a0); return r == parent ? this : r; }
    @Override public ByteBuf retain() { ByteBuf r = parent.retain(); return r == parent ? this : r; }
    @Override public ByteBuf touch() { ByteBuf r = parent.touch(); return r == parent ? this : r; }
    @Override public ByteBuf touch(Object a0) { ByteBuf r = parent.touch(a0); return r == parent ? this : r; }
    @Override public int refCnt() { return parent.refCnt(); }
    @Override public boolean release() { return parent.release(); }
    @Override public boolean release(int a0) { return parent.release(a0); }
}
