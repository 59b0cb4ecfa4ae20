package com.zendeno.frontend.remote;

import com.welneria.exec.remote.api.result.CommandResult;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.List;

import net.schmizz.sshj.connection.Connection;

/**
 * The connection of an attach session to its target, made by the session context from the
 * session's target descriptor. A remote handler runs the session's commands and transfers on the
 * target; for a local one the session runs them itself.
 */
public interface ConnectionHandler<T extends RemoteTarget> {

    /**
     * Told about the targets while they are listed.
     */
    interface TargetListener {
    }

    void connect(RemoteTarget target, Window owner, RemoteProgress.Listener listener) throws Exception;

    void cancel();

    boolean isRemote();

    /**
     * Runs the remote helper with the given arguments under javaHome; session gets the restart
     * flag of the result.
     */
    CommandResult runCommand(String javaHome, List<String> args, AbstractAttachSession session) throws Exception;

    boolean canListTargets();

    List<RemoteTarget> listTargets(TargetListener listener) throws SessionException, IOException;

    void downloadFile(String remoteFileName, File localFile, long fileLength, RemoteProgress.Listener listener, RemoteProgress.Phase phase) throws Exception;

    T getTarget();

    /**
     * Opens a connection to the target; withMode is set when the session runs in a mode other
     * than one of kind NONE.
     */
    Connection openConnection(boolean withMode) throws IOException;
}
