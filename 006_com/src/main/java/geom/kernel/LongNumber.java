/*
 * Implements the project's Number interface over a primitive long and creates a new LongNumber for
 * every result, casting each operand to LongNumber. Arithmetic uses Java's long operators, so
 * results wrap silently on overflow instead of failing.
 */
package geom.kernel;

import graph.transform.NumberUtil;

public class LongNumber implements Number {

    public static final LongNumber ONE = new LongNumber(1);
    public static final LongNumber ZERO = new LongNumber(0);

    private long value;

    public LongNumber(long value) {
        this.value = value;
    }

    public Number zero() {
        return ZERO;
    }
    public Number one() {
        return ONE;
    }

    public Number add(Number b) {
        final LongNumber bn = (LongNumber) b;
        return new LongNumber( this.value + bn.longValue() );
    }

    public Number subtract(Number b) {
        final LongNumber bn = (LongNumber) b;
        return new LongNumber( this.value - bn.longValue() );
    }
    public Number multiply(Number b) {
        final LongNumber bn = (LongNumber) b;
        return new LongNumber( this.value * bn.longValue() );
    }
    public Number divide(Number b) {
        final LongNumber bn = (LongNumber) b;
        // Integer division truncates toward zero: -7 / 2 gives -3. Dividing by zero throws
        // ArithmeticException.
        return new LongNumber( this.value / bn.longValue() );
    }

    public Number gcd(Number b) {
        final LongNumber bn = (LongNumber) b;

        // Euclid's algorithm, starting with the larger value: for 12 and 18, a=18 and b2=12, then
        // 12 and 6, then 6 and 0, so it returns 6.
        long a, b2;
        if (this.value > bn.longValue()) {
            a = this.value;
            b2 = bn.longValue();
        } else {
            a = bn.longValue();
            b2 = this.value;
        }
        while (b2 != 0) {
            long tmp = a % b2;
            a = b2;
            b2 = tmp;
        }

        return new LongNumber(a);
    }

    public int signum() {
        if (this.value < 0) return -1;
        return (this.value > 0) ? 1 : 0;
    }

    public Number abs() {
        // Negating Long.MIN_VALUE wraps back to the same value, so its abs stays negative.
        return new LongNumber( (this.value < 0) ? - this.value : this.value );
    }

    public Number negate() {
        return new LongNumber( - this.value );
    }

    public int compareTo(Number b) {
        return NumberUtil.compareLongs( this.value, ((LongNumber) b).longValue() );
    }

    public double doubleValue() {
        // Longs beyond 2^53 in magnitude may be rounded when widened to double.
        return this.value;
    }

    public float floatValue() {
        return this.value;
    }
    public int intValue() {
        // The cast keeps the low 32 bits, so 2^32 + 5 becomes 5.
        return (int) this.value;
    }

    public long longValue() {
        return this.value;
    }

    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof LongNumber)) return false;
        final LongNumber ob = (LongNumber) other;

        // Equality is by value only, so separate objects holding the same long are equal.
        return (ob.longValue() == this.value);
    }

    public String toString() {
        return ""+this.value;
    }
}
