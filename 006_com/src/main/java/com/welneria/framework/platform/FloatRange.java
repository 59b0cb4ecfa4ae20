package com.welneria.framework.platform;

/**
 * A chain of ranges; each range feeds its clamped result into the next one.
 */
public class FloatRange {
    private float start, end;
    private FloatRange next;

    public FloatRange(float start, float end) {
        this(start, end, null);
    }

    public FloatRange(float start, float end, FloatRange next) {
        this.start = start;
        this.end = end;
        this.next = next;
    }

    public float getStart() {
        return start;
    }

    public float getEnd() {
        return end;
    }

    public FloatRange getNext() {
        return next;
    }

    public boolean isLast() {
        return next == null;
    }

    /**
     * Maps the scalar into this range, clamps the result to the range and
     * passes it on to the next range, if there is one.
     */
    public float interpolate(float scalar) {
        // A scalar of 0 gives start and 1 gives end; for 2..6 a scalar of 0.5 gives 4.
        float delta = scalar * (end - start);
        float result = start + delta;
        // Clamping assumes start <= end; with start greater than end every result collapses to
        // end.
        float clamp = Math.min(Math.max(start, result), end);
        // The clamped value, not the original scalar, is passed on, so the next range treats it as
        // its own scalar.
        if (next != null) return next.interpolate(clamp);
        return clamp;
    }
    
}
