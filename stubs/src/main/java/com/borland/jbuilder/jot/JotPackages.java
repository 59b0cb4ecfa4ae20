// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.jbuilder.jot;

/**
 * Finds the classes a project can see by their qualified name; the second argument says how far
 * the lookup goes (sources only, or the class path as well).
 */
public interface JotPackages {

    JotClass getClass(String className, int lookupLevel);
}
