/*
 * Moves data through the stdin and stdout of docker exec sessions. waitForToken reads a session
 * byte by byte until a given ASCII token shows up. openNetcat uses it for a two-step handshake
 * with the jpnetcat binary in the container, then hands back the session as a Connection.
 * receiveFile waits for the dump marker, copies the rest of the stream into a local file while
 * reporting progress, and then runs the cleanup callback.
 */
package com.zendeno.frontend.docker;

import com.welneria.framework.io.FileUtils;
import com.welneria.framework.util.StreamWaiter;
import com.welneria.remote.ssh.command.exec.ChannelOpener;
import com.welneria.remote.ssh.command.exec.Connection;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.connection.channel.direct.Signal;

import org.jooq.lambda.fi.lang.CheckedRunnable;

/**
 * Transfers data through the standard I/O streams of docker exec sessions.
 */
public class DockerNetcat {
    public static final String dumpStartMarker = "JPDUMPSTART";

    private static final String readyToken = "JPNETCAT_READY\n";
    private static final String connectingToken = "JPNETCAT_CONNECTING\n";

    static void waitForToken(Session.Command command, String expectedToken) throws IOException {
        final byte[] expectedTokenBytes = expectedToken.getBytes(StandardCharsets.US_ASCII);

        // attachTimeout is in seconds and awaitData takes milliseconds; the loop ends once
        // awaitData reports no more data.
        int timeout = RemoteAttach.attachTimeout * 1000;
        byte[] data = new byte[16384];
        int read = 0;
        final InputStream inputStream = command.getInputStream();
        while (StreamWaiter.awaitData(inputStream, timeout, () -> command.isEOF() || !command.isOpen())) {
            int b = inputStream.read();
            if (b == -1) {
                break;
            }
            data[read++] = (byte) b;
            // After each byte every possible offset is scanned again, so the token is found
            // anywhere in what was read and any output before it is skipped; with a 15-byte token
            // and 20 bytes read, offsets 0 to 5 are checked.
            for (int i = 0; i <= read - expectedTokenBytes.length; i++) {
                if (matchesAt(data, i, expectedTokenBytes)) {
                    return;
                }
            }
        }
        // Whatever was read goes into the message so the cause can be seen when the token never
        // came.
        String dataStr = "";
        try {
            dataStr = new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        throw new IOException("did not find netcat token " + expectedToken + " in " + dataStr);
    }

    private static boolean matchesAt(byte[] data, int offset, byte[] subArray) {
        for (int j = 0; j < subArray.length; j++) {
            if (subArray[j] != data[j + offset]) {
                return false;
            }
        }
        return true;
    }


    public static ChannelOpener openNetcat(DockerManager dockerManager, DockerManager.DockerHost host, boolean useTty) throws IOException {
        // The architecture is worked out once, from the Alpine and 64-bit results stored by
        // installAgent, and every channel opened later reuses it.
        String archName = host.getOsType().withLibcVariant(dockerManager.isAlpine()).getArchName(dockerManager.isBit64Capable());
        return args -> {
            String netcatArgs = '"' + dockerManager.getContainerDir() + RemoteAttach.agentBinDir + '/' + archName + "/jpnetcat" + '"' + " " + args;
            Session.Command command = host.openCommand(dockerManager.buildExecPrefix(null, useTty) + netcatArgs);
            // The handshake order matters: first CONNECTING, then READY from the container, and
            // only then is READY written back and flushed before the stream is handed to callers.
            waitForToken(command, connectingToken);
            waitForToken(command, readyToken);
            final OutputStream out = command.getOutputStream();
            out.write(readyToken.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return new Connection() {

                @Override
                public InputStream getInputStream() {
                    return command.getInputStream();
                }

                @Override
                public OutputStream getOutputStream() {
                    return out;
                }

                @Override
                public void close() throws IOException {
                    try {
                        // Sending QUIT is best effort; failures are ignored so that close still
                        // runs.
                        command.signal(Signal.QUIT);
                    } catch (Throwable ignored) {
                    }
                    command.close();
                }
            };
        };
    }

    static void receiveFile(Session.Command command, File localFile, long size, RemoteAttach.AttachPhase attachPhase, RemoteAttach.ProgressListener progressListener, CheckedRunnable killCommand) throws IOException, InterruptedException {
        // The marker and its newline are consumed here, so the file gets only the output of cat.
        waitForToken(command, dumpStartMarker + "\n");
        try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(localFile))) {
            FileUtils.copy(command.getInputStream(), outputStream, new FileUtils.CopyListener() {
                long bytesCopied;

                @Override
                public void onBytesCopied(long bytes) throws InterruptedException {
                    bytesCopied += bytes;
                    // The total is capped at size so the listener never sees more bytes than
                    // expected.
                    if (bytesCopied > size) {
                        bytesCopied = size;
                    }
                    progressListener.onProgress(attachPhase, bytesCopied, size);
                }
            });

            // Waits up to 10 seconds for the remote command to end; a missing exit status, meaning
            // it had not finished, counts as a failure just like a non-zero one.
            command.join(10, TimeUnit.SECONDS);
            command.close();
            if (command.getExitStatus() == null || command.getExitStatus() != 0) {
                throw new IOException("error during file transfer (" + command.getExitStatus() + ")");
            }
        } catch (IOException | InterruptedException ex) {
            // On failure the partial file is deleted and cleanup is tried, but an error from
            // cleanup is only printed so that the original exception is the one thrown.
            localFile.delete();
            try {
                killCommand.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            throw ex;
        }
        try {
            // On success, cleanup errors do propagate; checked ones that are not IOException are
            // wrapped in an IOException.
            killCommand.run();
        } catch (IOException | Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new IOException(ex);
        }
    }


}
