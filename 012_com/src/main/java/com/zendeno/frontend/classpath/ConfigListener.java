/*
 * Declares two callbacks, each passed a NamedEvent, for configuration load and save.
 */
package com.zendeno.frontend.classpath;

public interface ConfigListener {
    
    public void onConfigLoaded(NamedEvent event);
    
    public void onConfigSaved(NamedEvent event);
}
