// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.jbuilder.jot;

/**
 * A method read from source, with its position in the file.
 */
public interface JotMethodSource extends JotMethod {

    int getStartPosition();
}
