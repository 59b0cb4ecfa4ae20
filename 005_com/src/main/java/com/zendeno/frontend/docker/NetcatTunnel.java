/*
 * Opens byte channels through a helper process started by a ContainerClient, and receives file
 * dumps from such a process into a local file. Both paths first scan the process's stdout for
 * marker tokens and treat only the bytes after them as payload. openNetcatStream returns an opener
 * that, for each port, launches a NetcatCommand, consumes the connecting and ready tokens, writes
 * the ready token back, and exposes the process streams as a tunnel channel. receiveFile waits for
 * the dump-start token, copies the remaining output into the temp file while reporting progress,
 * then runs the caller's cleanup action.
 */
package com.zendeno.frontend.docker;

import com.welneria.framework.io.FileUtils;
import com.welneria.framework.listener.InputWaiter;
import com.welneria.ssh.transport.tunnel.SshTunnelSupport;
import com.zendeno.frontend.elevated.ElevatedCommand;

import java.io.BufferedOutputStream;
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

public class NetcatTunnel {
    public static final String NETCAT_NAME = "jpnetcat";
    public static final String DUMP_START_TOKEN = "JPDUMPSTART";
    private static final String READY_TOKEN = "JPNETCAT_READY\n";
    private static final String CONNECTING_TOKEN = "JPNETCAT_CONNECTING\n";

    /**
     * Blocks until the exact US-ASCII bytes of token are read from the process's stdout, consuming
     * them. The message prefix is used when the token is not found. The supplier tells the waiter
     * that the process is finished once it is at EOF or no longer open.
     */
    static void awaitToken(SshProcess process, String token) throws IOException {
        InputWaiter.awaitBytes(process.getInputStream(), token.getBytes(StandardCharsets.US_ASCII), "did not find netcat token " + token + " in ",
                () -> process.isEof() || !process.isOpen());
    }

    /**
     * The agent file name is read once, when the opener is created, so every port it opens uses
     * that name. The command, architecture and process are resolved again on each open.
     */
    public static SshTunnelSupport.Opener openNetcatStream(ContainerConnection<?> info, ContainerClient executor, boolean allowArm32) throws IOException {
        String agentFileName = info.getAgentFileName();
        return port -> {
            SshProcess process = executor.startProcess(new NetcatCommand(info.getRemoteDir(), AttachSession.DOWNLOAD_BASE_URL, agentFileName, port).forArch(info.getArchInfo(allowArm32)),
                    false);
            // Both tokens are consumed in this order before the channel is returned, so its reader
            // starts right after the ready token and never sees protocol markers.
            awaitToken(process, CONNECTING_TOKEN);
            awaitToken(process, READY_TOKEN);
            OutputStream out = process.getOutputStream();
            // Writes the ready token to the process's stdin and flushes it, completing the
            // handshake before any payload is sent.
            out.write(READY_TOKEN.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return new SshTunnelSupport.Channel() {
                @Override
                public InputStream getInputStream() {
                    return process.getInputStream();
                }

                @Override
                public OutputStream getOutputStream() {
                    return out;
                }

                @Override
                public void close() throws IOException {
                    // Failures from sendQuit are swallowed so that process.close() still runs.
                    try {
                        process.sendQuit();
                    } catch (Throwable ignored) {
                    }
                    process.close();
                }
            };
        };
    }

    /**
     * size only scales the progress reports. On an IO or interrupt failure, the partial temp file
     * is deleted, cleanup is attempted with its errors just printed, and the original exception is
     * rethrown. On success, cleanup runs exactly once, and checked failures other than IOException
     * are wrapped in IOException.
     */
    static void receiveFile(SshProcess process, File tmpFile, long size, AgentDeployer.AttachPhase phase, AgentDeployer.ProgressListener listener, CheckedRunnable cleanup) throws IOException,
            InterruptedException {
        awaitToken(process, DUMP_START_TOKEN + "\n");
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile))) {
            FileUtils.copyWithProgress(process.getInputStream(), out, new FileUtils.ProgressCallback() {
                long p;

                @Override
                public void onProgress(long blockSize) throws InterruptedException {
                    p += blockSize;
                    // The counter is clamped so that current never exceeds total. Example: with
                    // size 1000 and blocks of 600 and 600, the reports are 600 and then 1000, not
                    // 1200.
                    if (p > size) p = size;
                    listener.onProgress(phase, p, size);
                }
            });
            // Waits at most 10 seconds for the process to exit, then lets closeAndCheckResult
            // judge the outcome.
            process.joinWithTimeout(10, TimeUnit.SECONDS);
            process.closeAndCheckResult("error during file transfer");
        } catch (IOException | InterruptedException e) {
            tmpFile.delete();
            try {
                cleanup.run();
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
            throw e;
        }
        // This runs after the try-with-resources block, so the output file is already closed when
        // cleanup starts.
        try {
            cleanup.run();
        } catch (IOException | Error | RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    public static class NetcatCommand extends ElevatedCommand {
        private final String remoteDir;
        private final String baseUrl;
        private final String agentFileName;
        private final int port;

        public NetcatCommand(String remoteDir, String baseUrl, String agentFileName, int port) {
            this.remoteDir = remoteDir;
            this.baseUrl = baseUrl;
            this.agentFileName = agentFileName;
            this.port = port;
        }

        /**
         * Rebuilds the command from a serialized argument list. After normalization it needs at
         * least four entries in the order remoteDir, baseUrl, agentFileName, port, and the fourth
         * must parse as an int.
         */
        private NetcatCommand(List<String> arguments) {
            super(arguments);
            List<String> args = normalizeArgs(arguments);
            this.remoteDir = unquote(args.get(0));
            this.baseUrl = unquote(args.get(1));
            this.agentFileName = unquote(args.get(2));
            this.port = Integer.parseInt(args.get(3));
        }

        @Override
        protected List<String> buildCommand(boolean noSshf) {
            String path = binaryPath(noSshf);
            // The binary path is the joined remoteDir and baseUrl, followed by the agent file
            // name, "/" and the netcat name. The port is the only argument.
            return buildArgs(path, AttachSession.joinPath(remoteDir, baseUrl) + agentFileName + "/" + NETCAT_NAME,
                    port);
        }

        @Override
        protected List<String> getArguments() {
            // The order must match the indices that the list constructor reads.
            return List.of(remoteDir, baseUrl, agentFileName, String.valueOf(port));
        }
    }
}
