/*
 * Two-way contract: createProvider turns a realizer and a point into a PortLabelProviderFactory,
 * and createLabelModel turns a port candidate and such a factory into a point.
 */
package app.layout3;

import app.geom.Point2;

public interface PortLabelProvider
{

    public abstract PortLabelProviderFactory createProvider(NodeRealizer noderealizer, Point2 point2);

    public abstract Point2 createLabelModel(PortCandidate portcandidate, PortLabelProviderFactory portlabelproviderfactory);
}
