/*
 * Implements the project's Number interface over java.math.BigInteger, so results grow as needed
 * instead of wrapping on overflow. Each operation casts its argument to BigNumber and wraps the
 * result in a new object, leaving both operands unchanged. Passing another Number implementation
 * throws ClassCastException.
 */
package geom.kernel;

import java.math.BigInteger;

public class BigNumber implements Number {

    /**
     * Shared constants that zero() and one() return, rather than creating new objects.
     */
    public static final BigNumber ONE = new BigNumber(1);
    public static final BigNumber ZERO = new BigNumber(0);

    protected BigInteger value;
    private static final BigInteger MINUS_ONE = new BigInteger("-1");

    public BigNumber(long i) {
        this.value = BigInteger.valueOf(i);
    }

    public BigNumber( BigInteger impl) {
        this.value = impl;
    }

    public Number zero() {
        return ZERO;
    }
    public Number one() {
        return ONE;
    }

    public Number add(Number b) {
        final BigNumber bn = (BigNumber) b;
        return new BigNumber( this.value.add(bn.value) );
    }

    public Number subtract(Number b) {
        final BigNumber bn = (BigNumber) b;
        return new BigNumber( this.value.subtract(bn.value) );
    }
    public Number multiply(Number b) {
        final BigNumber bn = (BigNumber) b;
        return new BigNumber( this.value.multiply(bn.value) );
    }
    public Number divide(Number b) {
        final BigNumber bn = (BigNumber) b;
        // BigInteger division truncates toward zero, so -7 / 2 gives -3; a zero divisor throws
        // ArithmeticException.
        return new BigNumber( this.value.divide(bn.value) );
    }
    public Number square() {
        return new BigNumber( this.value.multiply(this.value) );
    }

    public Number gcd(Number b) {
        final BigNumber bn = (BigNumber) b;
        // The result is non-negative: gcd(-12, 18) is 6, and gcd(0, 0) is 0.
        return new BigNumber( this.value.gcd(bn.value) );
    }

    public int signum() {
        return this.value.signum();
    }

    public Number abs() {
        return new BigNumber( this.value.abs() );
    }

    public Number negate() {
        return new BigNumber( this.value.negate() );
    }

    public int compareTo(Number b) {
        final BigNumber bn = (BigNumber) b;
        return this.value.compareTo(bn.value);
    }

    public static BigNumber copyOf(Number number) {
        // The new object shares the source's BigInteger, which is fine because BigInteger
        // instances never change.
        return new BigNumber( ((BigNumber)number).value );
    }

    public double doubleValue() {
        // A magnitude beyond the double range converts to positive or negative infinity.
        return this.value.doubleValue();
    }

    public float floatValue() {
        return this.value.floatValue();
    }
    public int intValue() {
        // Keeps only the low-order 32 bits, so values outside the int range lose their high part.
        return this.value.intValue();
    }

    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof BigNumber)) return false;
        final BigNumber ob = (BigNumber) other;

        // Compares numeric values only, so two separate BigNumber objects holding 5 are equal.
        return this.value.equals( ob.value );
    }

    public String toString() {
        return this.value.toString();
    }
}
