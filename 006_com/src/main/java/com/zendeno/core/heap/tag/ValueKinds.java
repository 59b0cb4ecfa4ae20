/*
 * Named integer value-kind codes compared against type bytes read from dumps.
 */
package com.zendeno.core.heap.tag;

public interface ValueKinds {
	int
		kindOne = 1,
		kindTwo = 2,
		kindFour = 4,
		kindFive = 5,
		kindSeven = 7,
		kindTwelve = 12;
	int kindTwentyEight = 28;
}
