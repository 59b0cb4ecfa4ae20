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
}
