// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.jbuilder.jot;

/**
 * A class declared inside another class.
 */
public interface JotInnerClass extends JotClass {
}
