package com.zendeno.core.model.events;

import com.zendeno.core.data.LoadInfo;
import com.zendeno.core.messages.SessionParameters;

/**
 * Answers the load info a remote agent sends when the connection opens with the session
 * parameters to send back; null refuses the connection.
 */
public interface LoadInfoHandler {
    SessionParameters handleLoadInfo(LoadInfo loadInfo);
}
