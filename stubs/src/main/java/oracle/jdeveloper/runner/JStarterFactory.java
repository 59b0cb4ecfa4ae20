// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.jdeveloper.runner;

/**
 * Makes the starters that run Java classes.
 */
public class JStarterFactory {
}
