package com.zendeno.core.comm;

import java.util.EventListener;

/**
 * listener for responses to events that have been fired
 */
public interface ResponseListener extends EventListener {

    /**
     * called if any response of the agent is received
     */
    void responseReceived(ResponseEvent re);
}
