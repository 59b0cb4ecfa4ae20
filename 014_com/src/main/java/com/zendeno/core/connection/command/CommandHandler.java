package com.zendeno.core.connection.command;

import com.zendeno.core.model.events.LoadInfoHandler;

/**
 * Handles a command connection to a running agent: answers its load info like any connection and
 * tells whether the command finishes the agent's automated recording.
 */
public interface CommandHandler extends LoadInfoHandler {

    boolean isFinishAutomatedRecording();
}
