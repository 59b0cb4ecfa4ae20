/*
 * Creates a Number from a double value.
 */
package geom.kernel;

public interface NumberFactory {
    Number fromDouble(double p);
}
