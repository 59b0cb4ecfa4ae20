/*
 * Orders Point2 objects by x ascending and breaks x ties by y; zero results when neither
 * coordinate compares less or greater.
 */
package app.geom;

import java.util.Comparator;

/**
 *  Class to order a set of points.
 */

class PointComparator implements Comparator{

    public int compare(Object a,Object b){
		final Point2 va=(Point2)a;	
		final Point2 vb =(Point2)b;
        if(va.getX()<vb.getX()) return -1;
        if(va.getX()>vb.getX()) return 1;
        if(va.getY()<vb.getY()) return -1;
        if(va.getY()>vb.getY()) return 1;
        return 0;
	}
}
