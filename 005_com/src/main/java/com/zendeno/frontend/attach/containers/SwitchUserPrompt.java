/*
 * Common interface for the user-switch dialogs: getCredentials returns the chosen login user, or
 * null.
 */
package com.zendeno.frontend.attach.containers;

import com.zendeno.frontend.docker.SshLoginUser;

public interface SwitchUserPrompt {
    SshLoginUser getCredentials();
}
