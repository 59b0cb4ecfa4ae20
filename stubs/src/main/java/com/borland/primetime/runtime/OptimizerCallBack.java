// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.primetime.runtime;

/**
 * Hands an optimizer's run back to the IDE's run console.
 */
public interface OptimizerCallBack {
}
