// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.primetime.help;

/**
 * A page of the IDE's help.
 */
public interface HelpTopic {
}
