// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.jbuilder.jot;

/**
 * A class read from source, with the file that declares it and its position there.
 */
public interface JotClassSource extends JotClass {

    JotFile getDeclaringFile();

    int getStartPosition();
}
