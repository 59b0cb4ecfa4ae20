/*
 * Finds a prime at or beyond a given number, as HashIndex needs for its table size. Small inputs
 * are answered from a prime table, and larger ones by stepping through odd candidates and applying
 * Miller-Rabin tests with a growing set of bases.
 */
package com.zendeno.core.cache;

import java.math.BigInteger;

public class Primes {
	public static long nextPrime(final long x) {
		return nextPrime(BigInteger.valueOf(x)).longValue();
	}

	public static BigInteger nextPrime(BigInteger n) {

        // answer 2 and 3 by hand
        if (n.compareTo(BigInteger.valueOf(2)) < 0) return BigInteger.valueOf(2);
        if (n.compareTo(BigInteger.valueOf(2)) == 0) return BigInteger.valueOf(3);

        // look up small primes in the table
        if (n.compareTo(BigInteger.valueOf(7919)) < 0) {
            return BigInteger.valueOf(PrimeTable.findNext((int) n.longValue(), 0, 999));
        }

        // Even n moves to n + 1 and odd n to n + 2, so candidates are odd and larger than n; for
        // example, 8000 tries 8001 first and 8001 tries 8003.
        while (true) {
            // advance to the next odd candidate
            if (n.and(BigInteger.ONE).equals(BigInteger.ZERO)) {
                n = n.add(BigInteger.ONE);
            } else {
                n = n.add(BigInteger.valueOf(2));
            }

            if (n.compareTo(BigInteger.valueOf(3215031751L)) == 0) continue;
            if (!PrimeTest.passesMillerRabin(n, 2)) continue;
            if (!PrimeTest.passesMillerRabin(n, 3)) continue;
            // Each bound lets an n below it be returned once the bases tested so far have passed;
            // for example, 1000003 returns after bases 2 and 3.
            if (n.compareTo(BigInteger.valueOf(1373653)) < 0) return n;
            if (!PrimeTest.passesMillerRabin(n, 5)) continue;
            if (n.compareTo(BigInteger.valueOf(25326001)) < 0) return n;
            if (!PrimeTest.passesMillerRabin(n, 7)) continue;
            if (n.compareTo(BigInteger.valueOf(118670087467L)) < 0) return n;
            if (!PrimeTest.passesMillerRabin(n, 11)) continue;
            if (n.compareTo(BigInteger.valueOf(2152302898747L)) < 0) return n;
            if (!PrimeTest.passesMillerRabin(n, 13)) continue;
            if (n.compareTo(BigInteger.valueOf(3474749660383L)) < 0) return n;
            if (!PrimeTest.passesMillerRabin(n, 17)) continue;
            if (n.compareTo(BigInteger.valueOf(341550071728321L)) == 0) continue;

            // above this bound the checked bases do not prove primality
            if (n.compareTo(BigInteger.valueOf(341550096675653L)) > 0) {
                // Numbers beyond the last bound are still returned, only with a warning on
                // standard error.
                System.err.println(n.toString() + " is only a probable prime.");
            }
            return n;
        }
    }
}
