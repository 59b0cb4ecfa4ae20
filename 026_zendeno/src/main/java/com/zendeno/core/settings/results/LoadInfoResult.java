package com.zendeno.core.settings.results;

/**
 * The answer a load info handler gives to the agent's LoadInfo request: the settings the session
 * continues with. Handlers return null to refuse the session.
 */
public interface LoadInfoResult {
}
