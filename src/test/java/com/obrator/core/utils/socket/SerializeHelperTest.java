/*
 * Round-trips values through SerializeHelper on one Netty buffer and checks the length limits of
 * its writers. The first test reads back in the order it wrote, since each read consumes the
 * buffer from its reader index. The second test checks that an over-long input throws before any
 * byte is written, which leaves the buffer empty.
 */
package com.obrator.core.utils.socket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SerializeHelperTest {

    @Test
    void arraysListsAndStringsReadBackAsWritten() {
        ByteBuf buf = Unpooled.buffer();
        SerializeHelper.writeShortArray(buf, new int[]{-1, 300, 32767});
        SerializeHelper.writeLongList(buf, List.of(1L, -2L, Long.MAX_VALUE));
        SerializeHelper.writeFloatArray(buf, new float[]{1.25f, -3.5f});
        // A null list is written so that it reads back as an empty list, not as null.
        SerializeHelper.writeIntList(buf, null);
        SerializeHelper.writeString(buf, "héllo");
        String longText = "x".repeat(1000);
        // Passing false lets this 1000-character string through, while the default form refuses a
        // 256-byte string, as the second test shows.
        SerializeHelper.writeString(buf, longText, false);
        SerializeHelper.writeStringList(buf, List.of("a", "", "ü"));

        assertArrayEquals(new int[]{-1, 300, 32767}, SerializeHelper.readShortArray(buf));
        assertEquals(List.of(1L, -2L, Long.MAX_VALUE), SerializeHelper.readLongList(buf));
        assertArrayEquals(new float[]{1.25f, -3.5f}, SerializeHelper.readFloatArray(buf));
        assertEquals(List.of(), SerializeHelper.readIntList(buf));
        assertEquals("héllo", SerializeHelper.readString(buf));
        assertEquals(longText, SerializeHelper.readString(buf, false));
        assertEquals(List.of("a", "", "ü"), SerializeHelper.readStringList(buf));
        // No bytes left over shows that each reader consumed exactly its own prefix and elements.
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void sizesPastTheirLengthPrefixAreRefused() {
        ByteBuf buf = Unpooled.buffer();
        // 255 zero entries take 256 bytes: one count byte plus one byte each, so 255 is the
        // largest count this writer's one-byte prefix can hold.
        SerializeHelper.writeByteArray(buf, new int[255]);
        assertEquals(256, buf.readableBytes());

        buf.clear();
        assertThrows(RuntimeException.class, () -> SerializeHelper.writeByteArray(buf, new int[256]));
        assertThrows(RuntimeException.class, () -> SerializeHelper.writeStringList(buf, Collections.nCopies(256, "a")));
        // 128 copies of a character that is two bytes in UTF-8 make 256 encoded bytes, whereas 128
        // characters alone would fit, so the limit counts bytes.
        assertThrows(RuntimeException.class, () -> SerializeHelper.writeString(buf, "é".repeat(128)));
        // Even with false, 32768 is one past the largest signed 16-bit value, 32767.
        assertThrows(RuntimeException.class, () -> SerializeHelper.writeString(buf, "x".repeat(32768), false));
        assertEquals(0, buf.readableBytes());
    }
}
