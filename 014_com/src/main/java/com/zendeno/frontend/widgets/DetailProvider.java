/*
 * Supplies the key under which DetailDialog caches the DetailView created here.
 */
package com.zendeno.frontend.widgets;

public interface DetailProvider {
    
    Object getKey();
    
    DetailView createView();
    
}
