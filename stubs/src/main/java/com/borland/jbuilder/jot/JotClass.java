// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.jbuilder.jot;

/**
 * A class as the IDE's code model sees it.
 */
public interface JotClass {

    String getName();

    JotClass[] getInnerClasses();

    JotMethod getDeclaredConstructor(JotClass[] parameterTypes);

    JotMethod getDeclaredMethod(String name, JotClass[] parameterTypes);

    JotMethod getMethod(String name, JotClass[] parameterTypes);

    JotFile getFile();
}
