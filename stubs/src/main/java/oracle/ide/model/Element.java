// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.model;

/**
 * An item shown in a view, such as a node or a part of one.
 */
public interface Element {
}
