/*
 * Declares what the container code needs from a Docker host. That covers running container
 * commands with or without piped input, opening a streamed process and installing the agent into a
 * directory. It also covers testing whether a file is writable and reporting the connection, root
 * and readiness state.
 */
package com.zendeno.frontend.container;

import com.welneria.common.remote.exec.CommandExecutor;
import com.zendeno.common.ProfilerRegistry;
import com.zendeno.frontend.exec.ContainerCommand;

import java.awt.Window;
import java.io.InputStream;

public interface DockerConnection {

    /**
     * ContainerSession passes destroy as true for short commands, and passes its wait flag here
     * from runWithInput.
     */
    CommandExecutor.Result execute(ContainerCommand command, boolean destroy) throws Exception;

    CommandExecutor.Result executeWithInput(ContainerCommand command, boolean destroy, InputStream inputStream) throws Exception;

    RemoteProcess openStream(ContainerCommand command, boolean keepAlive) throws Exception;

    ProfilerRegistry resolveAgentVersion(boolean resolveLatest);

    boolean isConnected();

    CommandExecutor.Result installAgent(Window dialogOwner, AgentSetup.ProgressListener progressListener, AgentSetup.CommandResult expectedArchitecture, ContainerCommand.ContainerConfig config, String agentDir) throws Exception;

    boolean isRootRequired();

    boolean isReady();

    boolean checkWritable(String file, ContainerCommand.ContainerConfig config) throws Exception;

}
