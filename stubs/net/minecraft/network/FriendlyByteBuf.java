// Stand-in for Minecraft's FriendlyByteBuf: a growable byte array with VarInt and primitive read/write.
package net.minecraft.network;

import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] bytes;
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf() {
        this(64);
    }

    public FriendlyByteBuf(int initialCapacity) {
        this.bytes = new byte[Math.max(1, initialCapacity)];
    }

    public FriendlyByteBuf(byte[] contents) {
        this.bytes = contents.length == 0 ? new byte[1] : contents.clone();
        this.writerIndex = contents.length;
    }

    public static int getVarIntSize(int value) {
        for (int bytes = 1; bytes < 5; bytes++) {
            if ((value & -1 << bytes * 7) == 0) return bytes;
        }
        return 5;
    }

    /** The written bytes. */
    public byte[] toByteArray() {
        return Arrays.copyOf(bytes, writerIndex);
    }

    public FriendlyByteBuf writeByte(int value) {
        if (writerIndex == bytes.length) bytes = Arrays.copyOf(bytes, bytes.length * 2);
        bytes[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("No readable bytes left");
        return bytes[readerIndex++];
    }

    public FriendlyByteBuf writeShort(int value) {
        writeByte(value >>> 8);
        return writeByte(value);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte next = readByte();
            value |= (next & 127) << shift;
            if ((next & 128) == 0) return value;
        }
    }

}
