package com.zendeno.integrations.protocol;

import java.io.File;

/**
 * A request from an IDE to profile something in the frontend: where the session's window goes, its
 * name and source and class path for navigation, and the key the IDE knows it by. The id ties later
 * navigation and cancel requests to the session the request started.
 */
public abstract class AbstractProfilingRequest extends AbstractRequest {

    private static final long serialVersionUID = -3705215432946409219L;

    private final boolean newWindow;
    private final String sessionName;
    private final File[] sourcePath;
    private final File[] classPath;
    private final String externalKey;
    private String id;

    /**
     * Null paths are kept as empty arrays.
     */
    protected AbstractProfilingRequest(boolean newWindow, String sessionName, File[] sourcePath, File[] classPath, String externalKey) {
        this.newWindow = newWindow;
        this.sessionName = sessionName;
        this.sourcePath = sourcePath != null ? sourcePath : new File[0];
        this.classPath = classPath != null ? classPath : new File[0];
        this.externalKey = externalKey;
    }

    public boolean isNewWindow() {
        return newWindow;
    }

    public String getSessionName() {
        return sessionName;
    }

    public File[] getSourcePath() {
        return sourcePath;
    }

    public File[] getClassPath() {
        return classPath;
    }

    public String getExternalKey() {
        return externalKey;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
