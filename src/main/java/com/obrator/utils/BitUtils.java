/*
 * Reads and rewrites single bits and half-open bit ranges of int and long values, and measures how
 * many bits a number needs. Range methods step through each bit with isOn, turnOn and turnOff,
 * including the start index and excluding the end index.
 */
package com.obrator.utils;

public class BitUtils {

    public static int turnOn(int data, int bit) {
        // Java masks an int shift count to its low five bits, so bit 32 acts as bit 0.
        return data | (1 << bit);
    }
    
    public static int turnOff(int data, int bit) {
        return data & ~(1 << bit);
    }
    
    public static boolean isOn(int data, int bit) {
        return ((data & (1 << bit)) != 0);
    }
    
    /**
     * Overwrites bits of toData from startTo upward with bits [startFrom, endFrom) of fromData and
     * leaves all other bits alone: fromData 0b101, range 0 to 3 and startTo 4 set bits 4 to 6 to
     * 101. An empty range returns toData unchanged.
     */
    public static int copyBit(int fromData, int toData, int startFrom, int endFrom, int startTo) {
        int offset = 0;
        for (int i = startFrom; i<endFrom; i++) {
            if (isOn(fromData, i)) {
                toData = turnOn(toData, (startTo + offset));
            } else {
                toData = turnOff(toData, (startTo + offset));
            }
            offset++;
        }
        return toData;
    }
    
    /**
     * Keeps bits [start, end) in place without shifting them down: data 0b1101 with start 2 and
     * end 4 gives 0b1100, which is 12.
     */
    public static int getPart(int data, int start, int end) {
        int result = 0;
        for (int i = start; i < end; i++) {
            if (isOn(data, i)) {
                result = turnOn(result, i);
            } else {
                result = turnOff(result, i);
            }
        }
        return result;
    }
    
    /**
     * Scales and rounds the value before counting: 1.5 at precision 100 becomes 150, whose highest
     * set bit is 7, so the result is 9.
     */
    public static int getBitSize(float data, int precision) {
        int intValue = Math.round(data * precision);
        return getBitSize(intValue);
    }
    
    /**
     * The result is the index of the highest set bit of the absolute value plus two.
     */
    public static int getBitSize(int data) {
        int bitSize = 31;
        int normalizedValue = Math.abs(data);
        for (int i = 31; i > -1; i--) {
            if (isOn(normalizedValue, i)) {
                bitSize = i + 1;
                break;
            }
        }
        return bitSize + 1;
    }

    public static String getStringRepresentation(int data) {
        // Fills the array from the right as i rises, so the most significant bit comes first; 5
        // gives 29 zeros followed by 101.
        char[] b = new char[32];
        int pos = 31;
        for (int i = 0; i < 32; i++) {
            if ((data & (1 << i)) != 0) {
                b[pos] = '1';
            } else {
                b[pos] = '0';
            }
            pos--;
        }
        return new String(b);
    }
    
    public static long turnOn(long data, int bit) {
        // 1L makes the shift 64-bit, so bits 0 to 63 can be reached.
        return data | (1L << bit);
    }
    
    public static long turnOff(long data, int bit) {
        return data & ~(1L << bit);
    }
    
    public static boolean isOn(long data, int bit) {
        return ((data & (1L << bit)) != 0);
    }
    
    public static long copyBit(long fromData, long toData, int startFrom, int endFrom, int startTo) {
        int offset = 0;
        for (int i = startFrom; i<endFrom; i++) {
            if (isOn(fromData, i)) {
                toData = turnOn(toData, (startTo + offset));
            } else {
                toData = turnOff(toData, (startTo + offset));
            }
            offset++;
        }
        return toData;
    }

    public static long getPart(long data, int start, int end) {
        long result = 0;
        for (int i = start; i < end; i++) {
            if (isOn(data, i)) {
                result = turnOn(result, i);
            } else {
                result = turnOff(result, i);
            }
        }
        return result;
    }
}
