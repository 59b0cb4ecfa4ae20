/*
 * Callback interface that computes a double value for a given Graphic.
 */
package app.layout;

public interface Measure {

    double measure(Graphic node);

}
