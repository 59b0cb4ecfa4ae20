package com.zendeno.core.util.intset;

/**
 * Table sizes and hash spreading for the open-addressing int sets: a prime length lets every
 * double-hashing step reach each slot, and spread gives a non-negative hash to take modulo it.
 */
final class Primes {

    private Primes() {
    }

    /**
     * The smallest prime not below n, and at least 3 so that a probe step modulo length - 2 exists.
     */
    static int nextPrime(int n) {
        return Math.toIntExact(com.zendeno.core.cache.Primes.nextPrime(Math.max(n, 3) - 1L));
    }

    /**
     * Mixes the bits of a hash code and clears the sign bit.
     */
    static int spread(int hashCode) {
        int h = hashCode * 0x9E3779B9;
        return (h ^ (h >>> 16)) & 0x7FFFFFFF;
    }
}
