package com.zendeno.frontend.docker;

import java.awt.Window;
import java.io.InputStream;

import com.welneria.ssh.transport.remote.exec.ExecResult;
import com.zendeno.frontend.docker.elevated.ElevatedCommand;
import com.zendeno.probe.Platform;

/**
 * Runs commands in a container and copies the agent into it.
 */
public interface ContainerClient {

    /**
     * Runs the command to completion and returns its captured output, with the elevated flag
     * passed to the client.
     */
    ExecResult execute(ElevatedCommand command, boolean elevated) throws Exception;

    /** Runs a command with the given standard input. */
    ExecResult executeWithInput(ElevatedCommand command, boolean elevated, InputStream input) throws Exception;

    /** Starts a command and returns a live process handle (streams + exit status). */
    SshProcess startProcess(ElevatedCommand command, boolean elevated) throws Exception;

    /** The platform for the given architecture flag. */
    Platform getArchInfo(boolean arm);

    /**
     * Whether the client is available; callers pass the result as the escape-spaces flag of shell
     * commands.
     */
    boolean isAvailable();

    /** Copies the agent into the container at {@code targetPath}. */
    ExecResult copyAgent(Window window, AgentDeployer.ProgressListener listener,
                         AgentDeployer.AgentTarget target, ElevatedCommand.Context context,
                         String targetPath) throws Exception;

    /**
     * Whether files written into the container need their owner changed; callers pass this as the
     * single-quoting flag of shell commands.
     */
    boolean needsChown();

    /**
     * Whether the container is Alpine-based; if so, detection failures are retried instead of
     * falling back to the host architecture.
     */
    boolean isAlpine();
}
