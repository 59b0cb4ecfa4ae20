package com.zendeno.core.util.math;

/*
 * Class with utility methods to calculate the absolute.
 */
public class Abs
{
    /**
     * Returns the absolute value of <tt>x</tt>. Prevents overflow by returning 0 for
     * <tt>Integer.MIN_VALUE</tt>.
     *
     * @param x the value to take the absolute of.
     * @return the absolute value of the argument.
     */
    public static int abs(int x)
    {
        if (x == Integer.MIN_VALUE)
            return 0;
        return (x < 0) ? -x : x;
    }

    /**
     * Returns the absolute value of <tt>x</tt>. Prevents overflow by returning 0 for
     * <tt>Long.MIN_VALUE</tt>.
     *
     * @param x the value to take the absolute of.
     * @return the absolute value of the argument.
     */
    public static long abs(long x)
    {
        if (x == Long.MIN_VALUE)
            return 0L;
        return (x < 0) ? -x : x;
    }
}
