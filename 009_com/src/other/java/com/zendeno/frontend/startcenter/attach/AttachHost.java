/*
 * Lists the callbacks an attach mode panel uses to reach its container: the session provider, plus
 * visibility and state notifications.
 */
package com.zendeno.frontend.startcenter.attach;

import com.zendeno.model.ProfileData;

public interface AttachHost {

    ProfileData getSessionProvider();

    void onVisibilityChanged(boolean active);

    void onStateChanged();
}
