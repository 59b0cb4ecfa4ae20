/*
 * Modular arithmetic on BigInteger: mulMod multiplies and takes the remainder, modPow repeats it
 * by square-and-multiply, and passesMillerRabin uses both for one Miller-Rabin round with a single
 * witness.
 */
package com.zendeno.core.cache;

import java.math.BigInteger;

public class BigMath {
	public static BigInteger mulMod(BigInteger x, BigInteger y, BigInteger modulus) {
		return x.multiply(y).remainder(modulus);
	}

	public static BigInteger modPow(BigInteger base, BigInteger exponent, BigInteger modulus) {
		BigInteger result = BigInteger.valueOf(1);

		// Each pass folds in the lowest exponent bit. For 3^5 mod 7, result becomes 3 and base
		// becomes 2, then base becomes 4, then result is 3*4 mod 7 = 5. An exponent of 0 returns 1
		// without reducing it.
		while (exponent.compareTo(BigInteger.valueOf(0)) > 0) {
			if (exponent.and(BigInteger.valueOf(1)).compareTo(BigInteger.valueOf(0)) != 0) {
				result = mulMod(result, base, modulus); // result = (result * base) % modulus
			}

			exponent = exponent.shiftRight(1); // exponent >>= 1
			base = mulMod(base, base, modulus); // base = (base * base) % modulus
		}

		return result;
	}
	
	public static boolean passesMillerRabin(BigInteger n, int witness) {
		BigInteger d = n.subtract(BigInteger.valueOf(1)); // n - 1
		BigInteger nMinusOne = d;
		BigInteger s = BigInteger.valueOf(0);

		// Splits n-1 into d*2^s by halving. n must exceed 1, since a d of 0 never turns odd.
		while (d.and(BigInteger.valueOf(1)).compareTo(BigInteger.valueOf(0)) == 0) {
			d = d.shiftRight(1); // d >>= 1
			s = s.add(BigInteger.valueOf(1)); // s += 1
		}

		BigInteger x = modPow(BigInteger.valueOf(witness), d, n); // x = modPow(witness, d, n);

		if (x.compareTo(BigInteger.valueOf(1)) == 0 || x.compareTo(nMinusOne) == 0) {
			return true;
		}

		while (s.compareTo(BigInteger.valueOf(1)) > 0) {
			s = s.subtract(BigInteger.valueOf(1)); // s -= 1
			x = mulMod(x, x, n); // x = mulMod(x, x, n)

			if (x.compareTo(nMinusOne) == 0) {
				return true;
			}
		}

		return false;
	}
}
