package com.zendeno.core.cache;

import java.math.BigInteger;

/**
 * Miller-Rabin test of an odd number greater than 2 against a single base.
 */
final class PrimeTest {

    private static final BigInteger TWO = BigInteger.valueOf(2);

    private PrimeTest() {
    }

    /**
     * True if n is a strong probable prime to the given base: with n - 1 = d * 2^s and d odd,
     * base^d = 1 or base^(d * 2^r) = n - 1 for some r below s (all mod n).
     */
    static boolean passesMillerRabin(BigInteger n, int base) {
        BigInteger nMinusOne = n.subtract(BigInteger.ONE);
        int s = nMinusOne.getLowestSetBit();
        BigInteger d = nMinusOne.shiftRight(s);
        BigInteger x = BigInteger.valueOf(base).modPow(d, n);
        if (x.equals(BigInteger.ONE) || x.equals(nMinusOne)) {
            return true;
        }
        for (int r = 1; r < s; r++) {
            x = x.modPow(TWO, n);
            if (x.equals(nMinusOne)) {
                return true;
            }
            if (x.equals(BigInteger.ONE)) {
                return false;
            }
        }
        return false;
    }
}
