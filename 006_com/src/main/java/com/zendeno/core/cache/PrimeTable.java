package com.zendeno.core.cache;

/**
 * The first 1000 primes (2 up to 7919), for looking up small primes without testing them.
 */
final class PrimeTable {

    private static final int[] PRIMES = sieve(1000);

    private PrimeTable() {
    }

    private static int[] sieve(int count) {
        int[] primes = new int[count];
        boolean[] composite = new boolean[7920];
        int found = 0;
        for (int i = 2; i < composite.length && found < count; i++) {
            if (!composite[i]) {
                primes[found++] = i;
                for (int j = i * i; j < composite.length; j += i) {
                    composite[j] = true;
                }
            }
        }
        return primes;
    }

    /**
     * The smallest prime of the table between indexes low and high (both included) that is greater
     * than n, found by binary search; the prime at high if none is.
     */
    static int findNext(int n, int low, int high) {
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (PRIMES[mid] > n) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        return PRIMES[high];
    }
}
