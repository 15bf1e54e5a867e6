// Stand-in for Minecraft's FriendlyByteBuf (the game is the host and is not served): netty's ByteBuf
// over the given buffer, plus the game's var-int and var-long coding.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    /** writeVarInt(value) */
    public FriendlyByteBuf m_130130_(int value) { return m_130103_(value & 0xFFFFFFFFL); }

    /** readVarInt() */
    public int m_130242_() { return (int) readVar(5, "VarInt"); }

    /** writeVarLong(value) */
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    /** readVarLong() */
    public long m_130258_() { return readVar(10, "VarLong"); }

    private long readVar(int maxBytes, String what) {
        long value = 0;
        for (int i = 0; ; i++) {
            if (i >= maxBytes) throw new RuntimeException(what + " too big");
            byte b = readByte();
            value |= (long) (b & 0x7F) << (i * 7);
            if ((b & 0x80) == 0) return value;
        }
    }
}
