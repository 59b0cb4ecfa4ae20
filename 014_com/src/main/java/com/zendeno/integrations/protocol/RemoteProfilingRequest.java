package com.zendeno.integrations.protocol;

import com.zendeno.integrations.commands.Command;
import com.zendeno.integrations.commands.RemoteProfilingCommand;

import java.io.File;

/**
 * A request from an IDE to connect to a JVM that the IDE starts itself with the profiling agent
 * listening on the given port; a null host means the local machine.
 */
public class RemoteProfilingRequest extends AbstractProfilingRequest {

    private static final long serialVersionUID = 4361290754158835072L;

    private final String host;
    private final int port;

    public RemoteProfilingRequest(boolean newWindow, String sessionName, File[] sourcePath, File[] classPath,
                                  String externalKey, String host, int port) {
        super(newWindow, sessionName, sourcePath, classPath, externalKey);
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public Command toCommand() {
        RemoteProfilingCommand command = new RemoteProfilingCommand(
            isNewWindow(), getSessionName(), getSourcePath(), getClassPath(), getExternalKey(), host, port);
        command.setSessionId(getId());
        return command;
    }
}
