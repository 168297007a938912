/*
 * Wraps ThreadLocalRandom with static helpers for single random values and fixed-size streams of
 * them. Each call fetches the calling thread's own generator, so threads share no generator state.
 */
package com.obrator.utils;

import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

public class RandomUtils {

	public static boolean nextBoolean() {
		return ThreadLocalRandom.current().nextBoolean();
	}

	public static int nextInt() {
		return ThreadLocalRandom.current().nextInt();
	}

	public static int nextInt(int exclusiveMax) {
		// Throws IllegalArgumentException unless exclusiveMax is positive; results run from 0 to
		// exclusiveMax minus one.
		return ThreadLocalRandom.current().nextInt(exclusiveMax);
	}

	public static int nextInt(int inclusiveMin, int exclusiveMax) {
		// Throws IllegalArgumentException when inclusiveMin is not less than exclusiveMax.
		return ThreadLocalRandom.current().nextInt(inclusiveMin, exclusiveMax);
	}
	
	public static IntStream nextInts(long size, int inclusiveMin, int exclusiveMax) {
		// The stream yields exactly size values within the bounds; a negative size or inverted
		// bounds throw IllegalArgumentException.
		return ThreadLocalRandom.current().ints(size, inclusiveMin, exclusiveMax);
	}
	
	public static long nextLong() {
		return ThreadLocalRandom.current().nextLong();
	}
	
	public static long nextLong(long exclusiveMax) {
		return ThreadLocalRandom.current().nextLong(exclusiveMax);
	}
	
	public static long nextLong(long inclusiveMin, long exclusiveMax) {
		return ThreadLocalRandom.current().nextLong(inclusiveMin, exclusiveMax);
	}
	
	public static LongStream nextLongs(long size, long inclusiveMin, long exclusiveMax) {
		return ThreadLocalRandom.current().longs(size, inclusiveMin, exclusiveMax);
	}

	public static float nextFloat() {
		// The value lies in [0, 1).
		return ThreadLocalRandom.current().nextFloat();
	}
	
	public static double nextDouble() {
		return ThreadLocalRandom.current().nextDouble();
	}

	public static double nextDouble(double exclusiveMax) {
		return ThreadLocalRandom.current().nextDouble(exclusiveMax);
	}
	
	public static double nextDouble(double inclusiveMin, double exclusiveMax) {
		// The bounds must be finite, with inclusiveMin below exclusiveMax, or
		// IllegalArgumentException is thrown.
		return ThreadLocalRandom.current().nextDouble(inclusiveMin, exclusiveMax);
	}
	
	public static DoubleStream nextDoubles(long size, double inclusiveMin, double exclusiveMax) {
		return ThreadLocalRandom.current().doubles(size, inclusiveMin, exclusiveMax);
	}
}
