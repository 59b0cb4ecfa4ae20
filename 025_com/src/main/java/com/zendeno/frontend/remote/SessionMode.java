package com.zendeno.frontend.remote;

/**
 * The mode an attach session runs in; a new session starts in DEFAULT, which is of kind NONE.
 */
public enum SessionMode {
    DEFAULT(SessionModeKind.NONE);

    private final SessionModeKind kind;

    SessionMode(SessionModeKind kind) {
        this.kind = kind;
    }

    public SessionModeKind getKind() {
        return kind;
    }
}
