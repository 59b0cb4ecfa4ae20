/*
 * Persisted plugin setting; openNewWindow defaults to false.
 */
package com.zendeno.integrations.idea

import com.zendeno.annotations.StateMarker

@StateMarker
class ZendeNoState {

    var openNewWindow = false

}
