/*
 * An AttachHost that can also be asked to refresh.
 */
package com.zendeno.frontend.attach.containers;

public interface RefreshableAttachHost extends AttachHost {

    void refresh();

}
