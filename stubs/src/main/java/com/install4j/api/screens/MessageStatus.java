// Stand-in for the installer runtime's com.install4j.api.screens.MessageStatus (not the real product): only the members this project calls.
package com.install4j.api.screens;

public enum MessageStatus {
    SUCCESS,
    ERROR
}
