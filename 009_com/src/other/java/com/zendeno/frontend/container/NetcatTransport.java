/*
 * Builds connection factories that start jpnetcat, through an SSH process runner or a container
 * connection, and perform a line-based token handshake on its stdout and stdin before handing the
 * streams over as a Connection. A negative port value is passed when a tunnel or reverse port is
 * requested. downloadFile waits for a start token on the same kind of process stream and copies
 * everything after it into a local file, reporting progress as it goes.
 */
package com.zendeno.frontend.container;

import com.welneria.remote.ssh.client.ConnectionTarget;
import com.welneria.remote.ssh.client.ProcessRunner;
import com.welneria.framework.io.Progress;
import com.welneria.framework.io.StreamUtil;
import com.welneria.framework.util.Waiting;
import com.zendeno.agent.util.WrappedOutputStream;
import com.zendeno.frontend.container.CommandRunner2.ProgressCallback;
import com.zendeno.frontend.container.CommandRunner2.Step;
import com.zendeno.frontend.exec.ContainerCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jooq.lambda.fi.lang.CheckedRunnable;

/**
 * Connects to the remote side through the jpnetcat executable, either over SSH or inside a container, and transfers
 * files over such a connection.
 */
public class NetcatTransport {
    public static final String NETCAT_NAME = "jpnetcat";
    public static final String DUMP_START_TOKEN = "JPDUMPSTART";
    private static final String READY_TOKEN = "JPNETCAT_READY\n";
    private static final String CONNECTING_TOKEN = "JPNETCAT_CONNECTING\n";

    static void expectToken(RemoteProcess process, String expectedToken) throws IOException {
        // Despite its name, the variable holds the process stdout; waiting continues only while
        // process::isRunning returns true.
        InputStream stdin = process.getStdout();
        readUntilToken(stdin, expectedToken.getBytes(StandardCharsets.US_ASCII), "did not find netcat token " + expectedToken + " in ", process::isRunning);
    }

    /**
     * Reads one byte at a time, so nothing after the token is consumed and the caller can keep
     * using the stream. After each byte the whole buffer is scanned; for token "AB" and input
     * "xAB", the third byte tries offsets 0 and 1 and matches at 1. Each wait lasts up to
     * TIMEOUT_SECONDS seconds. End of stream, a failed wait or a false shouldContinue leads to an
     * IOException of description plus the text received so far.
     */
    public static void readUntilToken(InputStream in, byte[] token, String description, BooleanSupplier shouldContinue) throws IOException {
        byte[] read = new byte[16384];
        int totalRead = 0;
        int value;
        while (Waiting.awaitData(in, AttachSession.TIMEOUT_SECONDS * 1000L, shouldContinue) && (value = in.read()) != -1) {
            read[totalRead++] = (byte) value;
            for (int tokenPos = 0; tokenPos <= totalRead - token.length; ++tokenPos) {
                if (matchesAt(read, tokenPos, token)) {
                    return;
                }
            }
        }

        String received = "";
        try {
            // the part read so far is included in the error message
            received = new String(read, 0, totalRead, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        throw new IOException(description + received);
    }

    /**
     * Callers keep offset plus token.length within the filled part of data, which the loop bound
     * in readUntilToken ensures.
     */
    private static boolean matchesAt(byte[] data, int offset, byte[] token) {
        for (int i = 0; i < token.length; ++i) {
            if (token[i] != data[i + offset]) {
                return false;
            }
        }
        return true;
    }

    public static ConnectionTarget.Factory sshConnector(ProcessRunner processRunner, String installDir, String user) throws IOException {
        return (port, enableTunnel) -> {
            // A tunnel is requested by negating the port, for example 5000 becomes -5000.
            int localPort = enableTunnel ? -port : port;

            NetcatCommand netcatCommand = new NetcatCommand(user, AttachSession.DEFAULT_HOST, installDir, localPort);
            return handshake(RemoteProcess.fromSshCommand(processRunner.execute(netcatCommand.commandLine(), false)));
        };
    }

    public static ConnectionTarget.Factory connector(ContainerSession<?> session, DockerConnection containerConnection, boolean prioritizeJar) throws IOException {
        String netcatDir = session.getAgentPath();

        return (port, portReverse) -> {
            int netcatPort = portReverse ? -port : port;

            // In the container case the session's work directory fills the constructor's first
            // slot, and the command config comes from session.createCommand.
            NetcatCommand netcatCommand = new NetcatCommand(session.getWorkDir(), AttachSession.DEFAULT_HOST, netcatDir, netcatPort)
                    .setConfig(session.createCommand(prioritizeJar));

            return handshake(containerConnection.openStream(netcatCommand, false));
        };
    }

    /**
     * Waits for the connecting and the ready token and answers with the ready token.
     */
    private static ConnectionTarget.Connection handshake(RemoteProcess process) throws IOException {
        // The two tokens must arrive in this order, and the ready echo is flushed before the
        // Connection is returned, so nothing is written on the stream until the handshake is
        // complete.
        expectToken(process, CONNECTING_TOKEN);
        expectToken(process, READY_TOKEN);

        OutputStream os = process.getStdin();
        os.write(READY_TOKEN.getBytes(StandardCharsets.US_ASCII)); // echo the ready token to the remote side
        os.flush();

        return new ConnectionTarget.Connection() {
            @Override
            public InputStream getInput() {
                return process.getStdout();
            }

            @Override
            public OutputStream getOutput() {
                return os;
            }

            @Override
            public void close() throws IOException {
                // Errors from flush are swallowed so that process.close always runs.
                try {
                    process.flush();
                } catch (Throwable t) {
                    // ignored
                }
                process.close();
            }
        };
    }

    /**
     * Command line that starts jpnetcat with a user, a host, an install directory and a port. The
     * raw-command constructor parses these four values back after the prefix, in the same order
     * that typeArgs produces them; strings pass checkSafe and a non-numeric port makes parseInt
     * throw NumberFormatException.
     */
    public static class NetcatCommand extends ContainerCommand {
        private final String sshUser, sshHost, installDir;
        private final int port;

        public NetcatCommand(String sshUser, String sshHost, String installDir, int port) {
            this.sshUser = sshUser;
            this.sshHost = sshHost;
            this.installDir = installDir;
            this.port = port;
        }

        private NetcatCommand(List<String> rawCommand) {
            super(rawCommand);
            List<String> args = skipPrefix(rawCommand);

            sshUser = checkSafe(args.get(0));
            sshHost = checkSafe(args.get(1));
            installDir = checkSafe(args.get(2));
            port = Integer.parseInt(args.get(3));
        }

        @Override
        protected List<String> buildArgs(boolean stealthMode) {
            // The executable path is userHost(sshUser, sshHost) directly followed by installDir
            // and "/jpnetcat".
            return appendSshArgs(configArgs(stealthMode), AttachSession.userHost(sshUser, sshHost) + installDir + "/" + NETCAT_NAME, port);
        }

        @Override
        protected List<String> typeArgs() {
            return List.of(sshUser, sshHost, installDir, String.valueOf(port));
        }
    }

    /**
     * Expects the dump start token on its own line, then copies the rest of stdout into tempFile.
     * additionalSteps runs on both success and failure. On failure its own errors are only printed
     * and the original exception is rethrown; on success, checked throwables other than
     * IOException are wrapped in IOException.
     */
    static void downloadFile(RemoteProcess process, File tempFile, long fileSize, Step downloadStep, ProgressCallback progressCallback, CheckedRunnable additionalSteps) throws IOException, InterruptedException {
        expectToken(process, NetcatTransport.DUMP_START_TOKEN + "\n");

        // on failure the partially written file is deleted
        try (OutputStream out = new WrappedOutputStream(new FileOutputStream(tempFile))) {
            StreamUtil.copy(process.getStdout(), out, new Progress.Listener() {
                long totalBytesRead;

                @Override
                public void update(long bytesRead) throws InterruptedException {
                    this.totalBytesRead += bytesRead;
                    // The reported count is capped at fileSize; with fileSize 1000 and two reads
                    // of 600, it reports 600 and then 1000.
                    if (this.totalBytesRead > fileSize) {
                        this.totalBytesRead = fileSize;
                    }
                    progressCallback.report(downloadStep, this.totalBytesRead, fileSize);
                }
            });
            // Waits at most 10 seconds and ignores whether the process finished;
            // closeAndCheckResult then decides whether the transfer failed.
            process.waitFor(10, TimeUnit.SECONDS);
            process.closeAndCheckResult("error during file transfer");
        } catch (IOException | InterruptedException e) {
            // The catch runs after try-with-resources has closed the stream, so the file is no
            // longer open when it is deleted.
            tempFile.delete();
            try {
                additionalSteps.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            throw e;
        }

        try {
            additionalSteps.run();
        } catch (IOException | Error | RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }
}
