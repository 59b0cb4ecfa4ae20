package graph.transform;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Number and sorting helpers of the graph classes.
 */
public class NumberUtil {
	/** Sorts the array with the comparator; a null comparator sorts by natural order. */
	public static void sort(Object[] array, Comparator comparator) {
		Arrays.sort(array, comparator);
	}

	/** Compares two numbers: negative, zero or positive as the first is less, equal or greater. */
	public static int compare(int a, int b) {
		return a < b ? -1 : (a > b ? 1 : 0);
	}

	public static int compare(byte a, byte b) {
		return a < b ? -1 : (a > b ? 1 : 0);
	}

	public static int compare(float a, float b) {
		return a < b ? -1 : (a > b ? 1 : 0);
	}

	public static int compare(double a, double b) {
		return a < b ? -1 : (a > b ? 1 : 0);
	}
}
