// Stand-in for the commercial JIDE class of this name (com.jidesoft.chart.model), written only with the members this project calls.
package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

/** A chart point with x, y and z values. */
public class ChartPoint3D implements Chartable3D {
    private final Positionable x;
    private final Positionable y;
    private final Positionable z;

    /** A fixed position on an axis. */
    private record Value(double position) implements Positionable {
        @Override
        public int compareTo(Positionable o) {
            return Double.compare(position, o.position());
        }
    }

    public ChartPoint3D(double x, double y, double z) {
        this(new Value(x), y, z);
    }

    public ChartPoint3D(Positionable x, double y, double z) {
        this.x = x;
        this.y = new Value(y);
        this.z = new Value(z);
    }

    @Override
    public Positionable getX() {
        return x;
    }

    @Override
    public Positionable getY() {
        return y;
    }

    @Override
    public Positionable getZ() {
        return z;
    }

    @Override
    public String toString() {
        return "(" + x.position() + ", " + y.position() + ", " + z.position() + ")";
    }
}
