/*
 * A single callback that asks an object to refresh itself.
 */
package com.zendeno.core.util;

public interface Refreshable {

    void refresh();

}
