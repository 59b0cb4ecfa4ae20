// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.controller;

import oracle.ide.Context;

/**
 * Carries out and enables the actions it is added to.
 */
public interface Controller {

    boolean handleEvent(IdeAction action, Context context);

    boolean update(IdeAction action, Context context);
}
