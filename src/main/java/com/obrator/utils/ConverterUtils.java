/*
 * Converts between floating-point numbers and fixed-point integers that count hundredths, and
 * parses strings into boxed values of a requested type. The float and short variants delegate to
 * the double and int methods.
 */
package com.obrator.utils;

public class ConverterUtils {

    private static final int FLOAT_PRECISION = 100;
    
    public static int doubleToInt(double data) {
        // Math.round and then a narrowing cast: 3.14159 becomes 314.
        return (int)Math.round(data * FLOAT_PRECISION);
    }

    public static short doubleToShort(double data) {
        // After scaling, only -327.68 to 327.67 fits in a short; for other values the cast keeps
        // just the low 16 bits.
        return (short)Math.round(data * FLOAT_PRECISION);
    }
    
    public static int floatToInt(float data) {
        return doubleToInt(data);
    }

    public static short floatToShort(float data) {
        return doubleToShort(data);
    }
    
    public static float intToFloat(int data) {
        // Divides by the scale again: 314 gives 3.14.
        return (float)data / FLOAT_PRECISION; 
    }
    
    public static double intToDouble(int data) {
        return (double)data / FLOAT_PRECISION; 
    }

    public static float shortToFloat(short data) {
        return intToFloat(data);
    }
    
    public static double shortToDouble(int data) {
        return intToDouble(data); 
    }
    
    
	/**
	 * Chooses a parser by primitive or wrapper class. Any other type gets the string back
	 * unchanged, and a malformed number throws NumberFormatException.
	 */
	public static Object stringTo(String data, Class<?> type) {
		if (type.equals(int.class) || type.equals(Integer.class)) {
			return Integer.valueOf(data);
		}
		if (type.equals(float.class) || type.equals(Float.class)) {
			return Float.valueOf(data);
		}
		if (type.equals(boolean.class) || type.equals(Boolean.class)) {
			return Boolean.valueOf(data);
		}
		if (type.equals(long.class) || type.equals(Long.class)) {
			return Long.valueOf(data);
		}
		if (type.equals(double.class) || type.equals(Double.class)) {
			return Double.valueOf(data);
		}
		if (type.equals(short.class) || type.equals(Short.class)) {
			return Short.valueOf(data);
		}
		if (type.equals(byte.class) || type.equals(Byte.class)) {
			return Byte.valueOf(data);
		}
		return data;
	}
}
