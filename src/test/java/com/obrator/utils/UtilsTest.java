/*
 * Pins BitUtils and ConverterUtils results on small worked values, covering sign handling, scaling
 * by 100 and 16-bit overflow.
 */
package com.obrator.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UtilsTest {

    @Test
    void bitUtilsCopyPartAndSize() {
        assertEquals(0b1011_0000, BitUtils.copyBit(0b1011, 0, 0, 4, 4));
        // Bits 2 and 3 of the all-ones target end up clear, matching the source's zero bits 2 and
        // 3, while every other target bit stays set.
        assertEquals(0b1111_0011, BitUtils.copyBit(0b0011, 0b1111_1111, 2, 4, 2));
        // Bits 2 and 3 are kept in place and the rest cleared, so 1101 becomes 1100; the long form
        // does the same at bits 42 and 43.
        assertEquals(0b1100, BitUtils.getPart(0b1101, 2, 4));
        assertEquals(0b1100L << 40, BitUtils.getPart(0b1101L << 40, 42, 44));
        assertEquals(4, BitUtils.getBitSize(5));
        // 5 is 101 in binary yet reports 4, and -5 reports the same size.
        assertEquals(4, BitUtils.getBitSize(-5));
        assertEquals(32, BitUtils.getBitSize(0));
        assertEquals(9, BitUtils.getBitSize(1.5f, 100));
    }

    @Test
    void converterUtilsFixedPointAndStringTo() {
        assertEquals(123, ConverterUtils.doubleToInt(1.234));
        assertEquals(1.23f, ConverterUtils.intToFloat(123));
        // 400.0 scales to 40000, which overflows a short and wraps to 40000 - 65536 = -25536.
        assertEquals(-25536, ConverterUtils.doubleToShort(400.0));

        assertEquals(42, ConverterUtils.stringTo("42", int.class));
        assertEquals(42L, ConverterUtils.stringTo("42", Long.class));
        // Boolean parsing ignores case, and other text such as "yes" gives false.
        assertEquals(true, ConverterUtils.stringTo("TRUE", boolean.class));
        assertEquals(false, ConverterUtils.stringTo("yes", Boolean.class));
        assertEquals("text", ConverterUtils.stringTo("text", String.class));
        assertThrows(NumberFormatException.class, () -> ConverterUtils.stringTo("x", short.class));
    }
}
