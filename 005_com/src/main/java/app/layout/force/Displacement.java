/*
 * Mutable point that accumulates a displacement. It can be reset or cleared and summed from other
 * points, optionally weighted, with setters for scale, offset, minimum, maximum and damping.
 */
package app.layout.force;

public interface Displacement extends Point2 {

    void reset();

    void add( Point2 other );

    void setCoordinates( double x, double y, double z );

    void addWeighted( Point2 other, double weight );

    void clear();

    void setScale( double unitStep );

    void setOffset( double offset );

    void setMinimum( double minDisp );

    void setMaximum( double maxDisp );

    void setBounds( double minDisp, double maxDisp, double unitStep );

    void setDamping( double damp );

}
