package com.zendeno.frontend.remote;

import com.welneria.framework.io.Progress;
import com.welneria.framework.io.StreamUtil;
import com.zendeno.frontend.remote.RemoteUtil.ProgressListener;
import com.zendeno.frontend.remote.RemoteUtil.Stage;
import com.welneria.ssh.tunnel.TunnelServer.Connector;
import com.welneria.ssh.tunnel.TunnelServer.TunnelStreams;
import com.zendeno.frontend.exec.RemoteCommand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jooq.lambda.fi.lang.CheckedRunnable;

/**
 * Transfers files from a remote target over the output of a running command.
 */
class RemoteTransfer {

    static final String DUMP_START_TOKEN = "JPDUMPSTART";
    static final String NETCAT_NAME = "jpnetcat";
    private static final String CONNECTING_TOKEN = "JPNETCAT_CONNECTING\n";
    private static final String READY_TOKEN = "JPNETCAT_READY\n";

    /**
     * Opens streams to a port inside the deployer's target through the agent's jpnetcat helper,
     * one helper per connection. The helper prints CONNECTING and then READY; READY is echoed back
     * before the streams are handed out, so neither side sends payload bytes early. The flag is
     * passed to the deployer's exec target like every other command of the deployer.
     */
    static Connector openSession(RemoteAgentDeployer<?> deployer, RemoteConnection connection, boolean stdout) throws IOException {
        String remoteDir = deployer.getRemoteDir();
        String agentPath = deployer.getAgentPath();
        return (port, keepOpen) -> {
            SshSession session = connection.openStream(new NetcatCommand(remoteDir, agentPath, port).setTarget(deployer.commandFor(stdout)), false);
            awaitToken(session, CONNECTING_TOKEN);
            awaitToken(session, READY_TOKEN);
            OutputStream out = session.getOutputStream();
            out.write(READY_TOKEN.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return new TunnelStreams() {
                @Override
                public InputStream getInputStream() {
                    return session.getInputStream();
                }

                @Override
                public OutputStream getOutputStream() {
                    return out;
                }

                @Override
                public void close() throws IOException {
                    // A failed quit is ignored so that the session is still closed.
                    try {
                        session.sendQuit();
                    } catch (Throwable ignored) {
                    }
                    session.close();
                }
            };
        };
    }

    /**
     * Reads byte by byte until the token has been read, so the bytes after it stay in the stream.
     * Fails with everything read so far when the session ends or no byte arrives within the attach
     * timeout.
     */
    private static void awaitToken(SshSession session, String token) throws IOException {
        InputStream in = session.getInputStream();
        byte[] expected = token.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        long timeoutMillis = AbstractAttachSession.attachTimeoutSeconds * 1000L;
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < deadline) {
            if (in.available() == 0) {
                if (session.isEof() || !session.isOpen()) {
                    break;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                continue;
            }
            int value = in.read();
            if (value == -1) {
                break;
            }
            seen.write(value);
            deadline = System.currentTimeMillis() + timeoutMillis;
            if (endsWith(seen.toByteArray(), expected)) {
                return;
            }
        }
        throw new IOException("did not find netcat token " + token + " in " + seen.toString(StandardCharsets.UTF_8));
    }

    private static boolean endsWith(byte[] data, byte[] suffix) {
        if (data.length < suffix.length) {
            return false;
        }
        for (int i = 0; i < suffix.length; i++) {
            if (data[data.length - suffix.length + i] != suffix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Waits for the dump start line, then copies the rest of the output to the destination file.
     * On failure the file is deleted and afterwards still runs before the error is rethrown.
     */
    static void transfer(SshSession session, File destination, long size, Stage stage, ProgressListener progressListener, CheckedRunnable afterwards) throws Exception {
        try (OutputStream out = new FileOutputStream(destination)) {
            readUntilToken(session.getInputStream(), (DUMP_START_TOKEN + "\n").getBytes(StandardCharsets.US_ASCII));
            StreamUtil.copy(session.getInputStream(), out, new Progress.Listener() {
                long totalBytesRead;

                @Override
                public void update(long bytesRead) {
                    // Progress is capped at size so the reported percentage never exceeds 100.
                    totalBytesRead = Math.min(totalBytesRead + bytesRead, size);
                    progressListener.onProgress(stage, totalBytesRead, size);
                }
            });
            session.joinWithTimeout(10, TimeUnit.SECONDS);
            session.closeAndCheckResult("error during file transfer");
        } catch (IOException | InterruptedException e) {
            destination.delete();
            try {
                afterwards.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            throw e;
        }
        try {
            afterwards.run();
        } catch (Throwable t) {
            ExceptionUtil.rethrow(t);
        }
    }

    /**
     * Reads byte by byte until the token has been read; bytes after it are left in the stream.
     */
    private static void readUntilToken(InputStream in, byte[] token) throws IOException {
        StringBuilder received = new StringBuilder();
        int matched = 0;
        int value;
        while ((value = in.read()) != -1) {
            received.append((char) value);
            if (value == (token[matched] & 0xff)) {
                if (++matched == token.length) {
                    return;
                }
            } else {
                matched = value == (token[0] & 0xff) ? 1 : 0;
            }
        }
        throw new IOException("did not find " + DUMP_START_TOKEN + " in " + received);
    }

    /**
     * Runs the agent's jpnetcat helper for the platform the deployer probed, connected to port in
     * the target. describeArgs order (remoteDir, agentPath, port) matches the list constructor.
     */
    static class NetcatCommand extends RemoteCommand {

        private final String remoteDir;
        private final String agentPath;
        private final int port;

        NetcatCommand(String remoteDir, String agentPath, int port) {
            this.remoteDir = remoteDir;
            this.agentPath = agentPath;
            this.port = port;
        }

        private NetcatCommand(List<String> targetArgs) {
            super(targetArgs);
            List<String> args = skipTargetArgs(targetArgs);
            remoteDir = args.get(0);
            agentPath = checkToken(args.get(1));
            port = Integer.parseInt(args.get(2));
        }

        @Override
        protected List<String> commandArgs(boolean remote) {
            return toStringList(targetPrefix(remote), remoteDir + AbstractAttachSession.remoteBinDir + "/" + agentPath + "/" + NETCAT_NAME, port);
        }

        @Override
        protected List<String> describeArgs() {
            return toStringList(remoteDir, agentPath, port);
        }
    }
}
