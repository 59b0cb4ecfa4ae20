/*
 * Installs the profiling agent on a remote host over the attacher's SSH session when run as a
 * Callable. It creates the remote agent directory, uploads the local archive while reporting byte
 * progress to the listener, and then unpacks it with gunzip and tar. It then deletes the unpacked
 * archive and has RemoteAgentAttacher check the installation. The steps run in order on the same
 * session, and an IOException from any of them ends the task.
 */
package com.zendeno.frontend.remote;

import com.welneria.ssh.SshSession;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import net.schmizz.sshj.common.StreamCopier;
import net.schmizz.sshj.xfer.TransferListener;

class AgentUploadTask implements Callable<Object> {
    final RemoteAgentAttacher attacher;
    final File file;
    final RemoteAgentAttacher.ProgressListener listener;
    final long totalBytes;

    AgentUploadTask(RemoteAgentAttacher remoteAgentAttacher, File file, RemoteAgentAttacher.ProgressListener listener, long totalBytes) {
        this.attacher = remoteAgentAttacher;
        this.file = file;
        this.listener = listener;
        this.totalBytes = totalBytes;
    }

    @Override
    public Object call() throws IOException, SshSession.PasswordCancelledException {
        // The directories are made one level at a time, parent first; unlike the gunzip and tar
        // steps, these results are not passed to checkSuccess.
        this.attacher.sshSession.exec("mkdir .zendeno11");
        this.attacher.sshSession.exec("mkdir .zendeno11/agent");
        this.attacher.sshSession.exec("mkdir " + RemoteAgentAttacher.getRemoteAgentDir());
        String str = RemoteAgentAttacher.getRemoteAgentDir() + "/archive.gz";
        this.attacher.sshSession.upload(this.file, str, new TransferListener() {
            @Override
            public TransferListener directory(String name) {
                return this;
            }

            @Override
            public StreamCopier.Listener file(String fileName, long fileSize) {
                // Progress is measured against totalBytes from the constructor, not against the
                // fileSize that the transfer reports.
                RemoteAgentAttacher.ProgressListener progressListener = AgentUploadTask.this.listener;
                long totalSize = AgentUploadTask.this.totalBytes;
                return t -> progressListener.onProgress(RemoteAgentAttacher.ProgressStage.UPLOADING_AGENT, t, totalSize);
            }
        });
        this.listener.onProgress(RemoteAgentAttacher.ProgressStage.UNPACKING_AGENT, -1L, -1L);
        // gunzip replaces archive.gz with a file named archive, which is the name the tar and rm
        // steps rely on.
        this.attacher.sshSession.exec("gunzip " + str).checkSuccess("could not run gunzip");
        this.attacher.sshSession.exec("cd " + RemoteAgentAttacher.getRemoteAgentDir() + " && tar xf archive").checkSuccess("could not untar agent");
        this.attacher.sshSession.exec("rm " + RemoteAgentAttacher.getRemoteAgentDir() + "/archive");
        RemoteAgentAttacher.checkAgentInstallation(this.attacher, false);
        return null;
    }
}
