/*
 * Lets an attach mode panel reach its container's configuration source and activation hooks.
 */
package com.zendeno.frontend.attach.containers;

import com.zendeno.settings.ConfigSource;

public interface AttachHost {

    ConfigSource getConfigSource();

    void setActive(boolean active);

    void onActivate();

}
