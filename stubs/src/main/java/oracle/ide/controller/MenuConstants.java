// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.controller;

/**
 * Menu weights order the items of a menu; a larger weight comes later.
 */
public class MenuConstants {

    /**
     * The smallest weight after the given one that is still before the next whole step.
     */
    public static float increment(float weight) {
        return weight + 0.01f;
    }
}
