/*
 * Declares a single operation, execute, that takes no argument and returns no result.
 */
package com.welneria.framework.platform;

public interface Task {

    void execute();
}
