package com.zendeno.frontend.remote;

/**
 * The kind of a session mode; NONE means the session runs in no special mode, so its connection
 * is opened without one (see AbstractAttachSession.hasMode).
 */
public enum SessionModeKind {
    NONE
}
