// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide;

/**
 * An extension the IDE creates and initializes when it starts.
 */
public interface Addin {

    void initialize();
}
