/*
 * Reads the current ZendeNoState from the settings provider on each access.
 */
package com.zendeno.integrations.idea

val profilerState: ZendeNoState
    get() = ZendeNoSettingsProvider.getInstance().state
