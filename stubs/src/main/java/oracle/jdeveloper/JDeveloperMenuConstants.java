// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.jdeveloper;

/**
 * Weights and sections of JDeveloper's own menu items.
 */
public interface JDeveloperMenuConstants {

    float WEIGHT_RUN_RUN_FILE = 2.0f;

    float SECTION_RUN_CTXT_MENU = 3.0f;
}
