/*
 * Attaches to a Windows JVM by enqueuing commands into the target process through NativeAttach and
 * reading each reply from a named pipe. The constructor opens a process handle and records whether
 * AttachCommand should build commands in-process or through the helper. It then enqueues an empty
 * command as a probe. Each command gets a fresh pipe, enqueues a command naming it, waits for the
 * pipe connection and returns a stream after a zero result code.
 */
package com.zendeno.attach.process;

import com.zendeno.attach.AgentLaunchException;
import com.zendeno.attach.hotspot.AttachException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

class WindowsAttach extends AttachChannel {
    private static final String PIPE_NAME_PREFIX = "\\\\.\\pipe\\javatool";
    private volatile long handle;
    private final boolean compatible;

    public WindowsAttach(int pid) throws AttachException, IOException {
        super(pid, false);
        this.handle = NativeAttach.winOpenProcess(pid);
        // If the bitness check throws, the flag stays true and the failure is only printed.
        boolean compatible = true;
        try {
            compatible = NativeAttach.winCheckHandle(handle, pid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.compatible = compatible;
        try {
            enqueueCommand("", new String[]{""});
        } catch (IOException e) {
            throw new AttachException(e.getMessage());
        }
    }

    @Override
    public synchronized void detach() throws IOException {
        if (handle != -1) {
            NativeAttach.winCloseHandle(handle);
            handle = -1;
        }
    }

    @Override
    protected InputStream executeCommand(String... args) throws AgentLaunchException, IOException {
        Random random = new Random();
        long pipe = 0;
        String pipeName = "";
        int attempt = 0;
        // Up to five random pipe names are tried; a zero handle means creation failed.
        while (pipe == 0 && attempt < 5) {
            pipeName = PIPE_NAME_PREFIX + random.nextInt();
            pipe = NativeAttach.winCreatePipe(pipeName);
            attempt++;
        }
        if (pipe == 0) {
            throw new IOException("could not open pipe");
        }
        // Checked after the pipe exists, so that pipe can be closed before failing.
        if (handle == -1) {
            NativeAttach.winCloseHandle(pipe);
            throw new IOException("already detached");
        }
        try {
            // The command naming the pipe is enqueued before waiting for the pipe connection.
            enqueueCommand(pipeName, args);
            NativeAttach.winConnectPipe(pipe);
            PipeStream pipeStream = new PipeStream(pipe);
            int resultCode = readResultCode(pipeStream);
            if (resultCode != 0) {
                String message = readMessage(pipeStream);
                pipeStream.close();
                handleError(message, args);
            }
            return pipeStream;
        } catch (IOException e) {
            NativeAttach.winCloseHandle(pipe);
            throw e;
        }
    }

    private void enqueueCommand(String pipeName, String[] args) throws IOException {
        AttachCommand command = AttachCommand.create(pipeName, args, compatible);
        // A missing block, whether from the native build or the helper, fails the command.
        if (command.result == null || command.code == null) {
            throw new IOException("code not get enqueue data: " + command.result + command.code);
        }
        NativeAttach.winEnqueue(handle, command.result, command.code);
    }

    private static class PipeStream extends AttachInputStream {
        private long handle;

        public PipeStream(long handle) {
            this.handle = handle;
        }

        @Override
        public int readChunk(byte[] buf, int off, int len) throws IOException {
            return NativeAttach.winReadPipe(handle, buf, off, len);
        }

        @Override
        public synchronized void close() throws IOException {
            // Closing twice is harmless, because the handle is set to -1 after the first close.
            if (handle != -1) {
                NativeAttach.winCloseHandle(handle);
                handle = -1;
            }
        }
    }
}
