package com.zendeno.frontend.remote;

import com.welneria.framework.io.Progress;
import com.welneria.framework.io.StreamUtil;
import com.zendeno.frontend.remote.RemoteUtil.ProgressListener;
import com.zendeno.frontend.remote.RemoteUtil.Stage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.jooq.lambda.fi.lang.CheckedRunnable;

/**
 * Transfers files from a remote target over the output of a running command.
 */
class RemoteTransfer {

    static final String DUMP_START_TOKEN = "JPDUMPSTART";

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
}
