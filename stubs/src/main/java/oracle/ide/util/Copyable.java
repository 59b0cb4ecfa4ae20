// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.util;

public interface Copyable {

    Object copyTo(Object target);
}
