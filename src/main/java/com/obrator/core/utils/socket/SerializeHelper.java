/*
 * Writes and reads a compact binary format on Netty buffers: booleans, unsigned bytes, and
 * little-endian shorts, ints, longs and floats, plus UTF-8 strings, either alone or as arrays and
 * lists. Every array or list starts with a one-byte unsigned element count, so the reader for a
 * field must match the writer exactly in type, order and string-length mode, or every later field
 * is misread. Writers turn a null collection into a count of 0, so it reads back as empty, never
 * as null. Oversized input is rejected by `checkData` before the count is written.
 */
package com.obrator.core.utils.socket;

import com.obrator.utils.ConverterUtils;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SerializeHelper {
    public static boolean[] readBooleanArray(ByteBuf byteBuf) {
        // The count is read unsigned, so a collection holds 0 to 255 elements.
        int length = byteBuf.readUnsignedByte();
        boolean[] result = new boolean[length];
        for (int i = 0; i < length; i++) {
            result[i] = byteBuf.readBoolean();
        }

        return result;
    }

    public static List<Boolean> readBooleanList(ByteBuf byteBuf) {
        int length = byteBuf.readUnsignedByte();
        List<Boolean> result = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            result.add(byteBuf.readBoolean());
        }

        return result;
    }

    /**
     * `checkData` runs before the count byte is written, because `writeByte` keeps only the low 8
     * bits. Without the check, 256 elements would be announced as 0 and the reader would misread
     * everything after them.
     */
    public static void writeBooleanArray(ByteBuf byteBuf, boolean[] data) {
        if (data != null) {
            checkData(data.length);

            byteBuf.writeByte(data.length);
            for (var item : data) {
                byteBuf.writeBoolean(item);
            }
        } else {
            byteBuf.writeByte(0);
        }
    }

    /**
     * Elements are unboxed as they are written, so the collection must not contain nulls.
     */
    public static void writeBooleanList(ByteBuf byteBuf, Collection<Boolean> data) {
        if (data != null) {
            checkData(data.size());

            byteBuf.writeByte(data.size());
            for (var value : data) {
                byteBuf.writeBoolean(value);
            }
        } else {
            byteBuf.writeByte(0);
        }
    }

    /**
     * Each element takes one byte and reads back as 0 to 255, which is why the result is an int
     * array.
     */
    public static int[] readByteArray(ByteBuf byteBuf) {
        int length = byteBuf.readUnsignedByte();
        int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            result[i] = byteBuf.readUnsignedByte();
        }

        return result;
    }

    public static List<Integer> readByteList(ByteBuf byteBuf) {
        int length = byteBuf.readUnsignedByte();
        List<Integer> result = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            result.add((int) byteBuf.readUnsignedByte());
        }

        return result;
    }

    /**
     * Only the low 8 bits of each value are kept. For example, 300 is written as 44 and -1 reads
     * back as 255.
     */
    public static void writeByteArray(ByteBuf byteBuf, int[] data) {
        if (data != null) {
            checkData(data.length);

            byteBuf.writeByte(data.length);
            for (var item : data) {
                byteBuf.writeByte(item);
            }
        } else {
            byteBuf.writeByte(0);
        }
    }

    public static void writeByteList(ByteBuf byteBuf, Collection<Integer> data) {
        if (data != null) {
            checkData(data.size());

            byteBuf.writeByte(data.size());
            for (var value : data) {
                byteBuf.writeByte(value);
            }
        } else {
            byteBuf.writeByte(0);
        }
    }

    /**
     * Each element takes two little-endian bytes and is read signed, so values range from -32768
     * to 32767.
     */
    public static int[] readShortArray(ByteBuf byteBuf) {
        int length = byteBuf.readUnsignedByte();
        int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            result[i] = byteBuf.readShortLE();
        }

        return result;
    }

    public static List<Integer> readShortList(ByteBuf byteBuf) {
        int length = byteBuf.readUnsignedByte();
        List<Integer> result = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            result.add((int) byteBuf.readShortLE());
        }

        return result;
    }

    /**
     * Only the low 16 bits are kept. For example, 40000 is written as 0x9C40 and reads back as
     * -25536.
     */
    public static void writeShortArray(ByteBuf byteBuf, int[] data) {
        if (data != null) {
            checkData(data.length);

            byteBuf.writeByte(data.length);
            for (var item : data) {
                byteBuf.writeShortLE(item);
            }
        } else {
            byteBuf.writeByte(0);
        }
    }

    public static void writeShortList(ByteBuf byteBuf, Collection<Integer> data) {
        if (data != null) {
            checkData(data.size());

            byteBuf.writeByte(data.size());
            for (var value : data) {
                byteBuf.writeShortLE(value);
            }
        } else {
            byteBuf.writeByte(0);
        }
    }

    /**
     * Each element takes four little-endian bytes and keeps the full int range.
     */
    public static int[] readIntArray(ByteBuf byteBuf) {
        int length = byteBuf.readUnsignedByte();
        int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            result[i] = byteBuf.readIntLE();
        }

        return result;
    }

    public static List<Integer> readIntList(ByteBuf byteBuf) {
        int length = byteBuf.readUnsignedByte();
        List<Integer> result = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            result.add(byteBuf.readIntLE());
        }

        return result;
    }

    public static void writeIntArray(ByteBuf byteBuf, int[] data) {
        if (data != null) {
            checkData(data.length);

            byteBuf.writeByte(data.length);
            for (var item : data) {
                byteBuf.writeIntLE(item);
            }
        } else {
            byteBuf.writeByte(0);
        }
    }

    public static void writeIntList(ByteBuf byteBuf, Collection<Integer> data) {
        if (data != null) {
            checkData(data.size());

            byteBuf.writeByte(data.size());
            for (var value : data) {
                byteBuf.writeIntLE(value);
            }
        } else {
            byteBuf.writeByte(0);
        }
    }

    /**
     * Each element takes eight little-endian bytes.
     */
    public static long[] readLongArray(ByteBuf byteBuf) {
        int length = byteBuf.readUnsignedByte();
        long[] result = new long[length];
        for (int i = 0; i < length; i++) {
            result[i] = byteBuf.readLongLE();
        }

        return result;
    }

    public static List<Long> readLongList(ByteBuf byteBuf) {
        int length = byteBuf.readUnsignedByte();
        List<Long> result = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            result.add(byteBuf.readLongLE());
        }

        return result;
    }

    public static void writeLongArray(ByteBuf byteBuf, long[] data) {
        if (data != null) {
            checkData(data.length);

            byteBuf.writeByte(data.length);
            for (var item : data) {
                byteBuf.writeLongLE(item);
            }
        } else {
            byteBuf.writeByte(0);
        }
    }

    public static void writeLongList(ByteBuf byteBuf, Collection<Long> data) {
        if (data != null) {
            checkData(data.size());

            byteBuf.writeByte(data.size());
            for (var value : data) {
                byteBuf.writeLongLE(value);
            }
        } else {
            byteBuf.writeByte(0);
        }
    }

    /**
     * Each float takes four little-endian bytes, read as an int and turned back by
     * `ConverterUtils.intToFloat`. It has to stay the inverse of the `floatToInt` used by the
     * writers.
     */
    public static float[] readFloatArray(ByteBuf byteBuf) {
        int length = byteBuf.readUnsignedByte();
        float[] result = new float[length];
        for (int i = 0; i < length; i++) {
            result[i] = ConverterUtils.intToFloat(byteBuf.readIntLE());
        }

        return result;
    }

    public static List<Float> readFloatList(ByteBuf byteBuf) {
        int length = byteBuf.readUnsignedByte();
        List<Float> result = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            result.add(ConverterUtils.intToFloat(byteBuf.readIntLE()));
        }

        return result;
    }

    public static void writeFloatArray(ByteBuf byteBuf, float[] data) {
        if (data != null) {
            checkData(data.length);

            byteBuf.writeByte(data.length);
            for (var item : data) {
                byteBuf.writeIntLE(ConverterUtils.floatToInt(item));
            }
        } else {
            byteBuf.writeByte(0);
        }
    }

    public static void writeFloatList(ByteBuf byteBuf, Collection<Float> data) {
        if (data != null) {
            checkData(data.size());

            byteBuf.writeByte(data.size());
            for (var value : data) {
                byteBuf.writeIntLE(ConverterUtils.floatToInt(value));
            }
        } else {
            byteBuf.writeByte(0);
        }
    }

    /**
     * A short string has a one-byte unsigned length of up to 255, and a long one a two-byte signed
     * little-endian length. Both count UTF-8 bytes, not characters, so "é" has length 2.
     * `toString` does not move the reader index, which is why `skipBytes` follows it. A length of
     * zero or less yields "" and consumes nothing more.
     */
    public static String readString(ByteBuf byteBuf, boolean isShortString) {
        int stringLength;
        if (isShortString) {
            stringLength = byteBuf.readUnsignedByte();
        } else {
            stringLength = byteBuf.readShortLE();
        }

        String result;
        if (stringLength > 0) {
            result = byteBuf.toString(byteBuf.readerIndex(), stringLength, StandardCharsets.UTF_8);
            byteBuf.skipBytes(stringLength);
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Defaults to the one-byte length prefix. Use it only for fields that were written with the
     * matching default.
     */
    public static String readString(ByteBuf byteBuf) {
        return readString(byteBuf, true);
    }

    /**
     * Every element uses the same length mode, so it must be the mode the writer used for this
     * field.
     */
    public static String[] readStringArray(ByteBuf byteBuf, boolean isShortString) {
        int length = byteBuf.readUnsignedByte();
        String[] result = new String[length];
        for (int i = 0; i < length; i++) {
            result[i] = readString(byteBuf, isShortString);
        }

        return result;
    }

    public static String[] readStringArray(ByteBuf byteBuf) {
        return readStringArray(byteBuf, true);
    }

    public static List<String> readStringList(ByteBuf byteBuf, boolean isShortString) {
        int length = byteBuf.readUnsignedByte();
        List<String > result = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            result.add(readString(byteBuf, isShortString));
        }

        return result;
    }

    public static List<String> readStringList(ByteBuf byteBuf) {
        return readStringList(byteBuf, true);
    }

    /**
     * A null string is written as length 0 and reads back as "", so null is not kept. The limit
     * applies to encoded bytes: 100 characters that take three bytes each come to 300 bytes and
     * fail in short mode.
     */
    public static void writeString(ByteBuf byteBuf, String data, boolean isShortString) {
        if (data != null) {
            byte[] bytesStr = data.getBytes(StandardCharsets.UTF_8);
            if (isShortString) {
                checkData(bytesStr.length);
                byteBuf.writeByte(bytesStr.length);
            } else {
                // long strings carry a signed little-endian short length
                if(bytesStr.length > Short.MAX_VALUE) {
                    throw new RuntimeException("Data to serialize has too much elements");
                }
                byteBuf.writeShortLE(bytesStr.length);
            }

            if (bytesStr.length > 0) {
                byteBuf.writeBytes(bytesStr);
            }
        } else {
            if(isShortString) {
                byteBuf.writeByte(0);
            } else {
                byteBuf.writeShortLE(0);
            }
        }
    }

    public static void writeString(ByteBuf byteBuf, String data) {
        writeString(byteBuf, data, true);
    }

    public static void writeStringArray(ByteBuf byteBuf, String[] data, boolean isShortString) {
        if (data != null) {
            checkData(data.length);

            // A string that is too long fails only after the count and the earlier items are
            // already in the buffer, so the buffer is left partly written.
            byteBuf.writeByte(data.length);
            for (var item : data) {
                writeString(byteBuf, item, isShortString);
            }
        } else {
            byteBuf.writeByte(0);
        }
    }

    public static void writeStringArray(ByteBuf byteBuf, String[] data) {
        writeStringArray(byteBuf, data, true);
    }

    public static void writeStringList(ByteBuf byteBuf, Collection<String> data, boolean isShortString) {
        if (data != null) {
            checkData(data.size());

            byteBuf.writeByte(data.size());
            for (var value : data) {
                writeString(byteBuf, value, isShortString);
            }
        } else {
            byteBuf.writeByte(0);
        }
    }

    public static void writeStringList(ByteBuf byteBuf, Collection<String> data) {
        writeStringList(byteBuf, data, true);
    }

    // sizes are written as a single unsigned byte
    private static void checkData(int size) {
        // Counts above 255 throw before anything is written for the field, so 255 is the largest
        // collection or short string that can be sent.
        if(size > 255) {
            throw new RuntimeException("Input has too much elements");
        }
    }
}
