/*
 * Supplies a key and a view factory; DetailDialog creates one DetailView per key and caches it.
 */
package com.zendeno.frontend.d.display;

public interface DetailProvider {

    Object getKey();

    DetailView createView();
}
