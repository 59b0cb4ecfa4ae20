/*
 * Channel to a container: runs commands with or without input, prepares a command whose output is
 * streamed, copies the agent into a work directory, and answers whether files can run there and
 * whether it runs as root.
 */
package com.zendeno.frontend.docker;

import com.welneria.exec.remote.api.result.CommandResult;
import com.zendeno.frontend.container.ContainerCommand;
import com.zendeno.platform.RemoteMachine;

import java.io.InputStream;

public interface ContainerConnection {
    CommandResult runCommand(ContainerCommand command, boolean capture) throws Exception;
    CommandResult runCommandWithInput(ContainerCommand command, boolean disableErrorStream, InputStream in) throws Exception;

    /**
     * copyFileToContainer hands the prepared command to ContainerTransfer.readFile, which streams
     * the file out.
     */
    DataType prepareCommand(ContainerCommand command, boolean useErrorStream) throws Exception;

    RemoteMachine getTargetInfo(boolean localGuest);

    boolean isAvailable();

    CommandResult copyAgent(AgentInstaller.AgentDownloadListener listener, AgentInstaller.AgentTarget agentTarget, ContainerCommand.ContainerTarget target, String workDir) throws Exception;

    boolean isSupported();

    boolean isRoot();

    boolean canExecuteIn(String executableFile, ContainerCommand.ContainerTarget containerTarget) throws Exception;
}
