// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide;

public interface IdeConstants {

    int ACTIVE_PROJECT_CHANGED = 1;
}
