// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.jbuilder.jot;

/**
 * A method or constructor as the IDE's code model sees it.
 */
public interface JotMethod {

    String getName();
}
