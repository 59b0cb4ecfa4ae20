package com.zendeno.core.snapshot.address;

import com.zendeno.core.cache.Primes;

/**
 * Slot counts of the address maps. Double hashing steps by 1 + h % (m - 2), which reaches every
 * slot only when the slot count m is prime, so counts are raised to the next prime above them,
 * at least 3.
 */
final class Sizing {

    private Sizing() {
    }

    static long scale(long count) {
        return Primes.nextPrime(Math.max(count, 2));
    }
}
