/*
 * Runs a command under a native pseudo-terminal and exposes it as a TerminalProcess. The
 * constructor obtains a handle and shared buffers from init0 and starts the command through a
 * helper executable with exec0. It then starts a future that waits for the exit and a task that
 * pumps CHANNEL_2 output. Pumped text collects until output pauses and is stripped of ANSI
 * sequences. Once it contains a colon it goes to nlResponder, and the reply is written to
 * CHANNEL_4 on a single writer thread. The stdin, stdout and stderr streams share the handle and
 * buffers with native code.
 */
package com.zendeno.frontend.terminal;

import com.welneria.remote.ssh.terminal.ProcessDestroyedException;
import com.welneria.remote.ssh.terminal.TerminalProcess;
import com.install4j.runtime.util.DaemonThreadFactory;
import com.zendeno.agent.util.AgentUtils;
import com.zendeno.attach.AgentSupport;
import com.zendeno.base.InstallationInfo;
import com.zendeno.core.util.NativeLibraries;
import com.zendeno.core.util.error.WrappedException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Cleaner;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Function;

class PtyTerminal implements TerminalProcess
{
    /**
     * Set once by initStatic0 in the static block; when false, every constructor call fails with
     * an IOException.
     */
    private static final boolean ptySupported;

    /**
     * Recorded as the exit value when close gives up waiting; ProcessTerminal reuses it for the
     * same case.
     */
    public static final int KILLED_EXIT_CODE = 137;

    /**
     * Pause of 100 ms used by pumpOutput when no output is ready and after each chunk it reads.
     */
    private static final long POLL_INTERVAL_NANOS = 100_000_000L;

    /**
     * Frees each native handle with destroy0 once its terminal becomes unreachable. The registered
     * action captures only the raw pointer, so it does not keep the terminal alive.
     */
    private static final Cleaner CLEANER = Cleaner.create();

    private final int SIGKILL = 9;
    private final int SIGTERM = 15;

    /**
     * Channels as this code uses them: 0 is read by getInputStream, 1 by getErrorStream, 2 by the
     * output pump, 3 takes stdin writes and 4 takes nlResponder replies. ERROR_CODE and ERROR_PIPE
     * are native failure results, and WOULD_BLOCK means a read found nothing yet.
     */
    final static int
            BUFFER_SIZE = 8192,
            CHANNEL_0 = 0,
            CHANNEL_1 = 1,
            CHANNEL_2 = 2,
            CHANNEL_3 = 3,
            CHANNEL_4 = 4,
            ERROR_CODE = -1,
            ERROR_PIPE = -2,
            WOULD_BLOCK = -100;

    // Declared package-private for PipeInputStream and PipeOutputStream
    final long nativeHandle;
    /**
     * These buffers come from init0 and are shared with native code: read0 leaves its bytes at the
     * start of a channel's buffer and write0 takes them from there, which is why every user
     * rewinds first.
     */
    final ByteBuffer commandBuffer;
    private final ByteBuffer inputBuffer;
    private final ByteBuffer errorBuffer;
    private final ByteBuffer outputBuffer;
    private final ByteBuffer resultBuffer;
    /**
     * Completes with the child's exit status, or exceptionally when the terminal is closing or the
     * status is 255.
     */
    private final CompletableFuture<Integer> exitFuture;
    /**
     * Created lazily by the synchronized getters, so repeated calls return the same stream object.
     */
    private OutputStream stdinStream;
    private InputStream stdoutStream;
    private InputStream stderrStream;
    /**
     * Set by destroy and terminate before signalling, so the waiting thread reports a deliberate
     * stop as ProcessDestroyedException instead of an exit code.
     */
    private volatile boolean closing;

    /**
     * A single daemon thread, so replies reach CHANNEL_4 one at a time, in the order they were
     * produced, without blocking the pump.
     */
    private final ExecutorService writerExecutor = Executors.newSingleThreadExecutor(new DaemonThreadFactory("terminal-write-"));

    static
    {
        // The native library has to be loaded before any native method is called
        NativeLibraries.load(PtyTerminal.class, 32);
        // A false result does not fail class loading; it only makes constructors throw.
        ptySupported = initStatic0();
    }

    private static native boolean initStatic0();

    /**
     * @return null if a failure occurred due to any native issue, else
     * { handle, commandBuffer, inputBuffer, errorBuffer, outputBuffer, resultBuffer }
     */
    private static native Object[] init0();

    private static native void destroy0(long handle);

    /**
     * @return 0 if the exec succeeded, else a non-zero error code.
     */
    private static native long exec0(long ptr, byte[] exec, byte[][] args, byte[] environment);

    /**
     * @return the amount of bytes written, or {@value #ERROR_CODE} if an error occurred.
     */
    private static native int write0(long ptr, int fd, int length);

    private static native int waitForExit0(long ptr);

    private static native void kill0(long ptr, int signal);

    /**
     * @return the amount of bytes read, or {@value #ERROR_CODE} if an error occurred.
     */
    static native int read0(long ptr, int fd, int length);

    static native void closeHandle0(long ptr, int fd);

    static native int available0(long ptr, int fd);

    public PtyTerminal(List<String> command, String path, Function<String, String> nlResponder) throws IOException
    {
        if (!ptySupported)
        {
            throw new IOException("Terminal is not available on this system.");
        }
        Object[] objects = init0();
        if (objects == null)
        {
            throw new IOException("failed to initialized terminal");
        }
        long nativePtr = (Long) objects[0];
        nativeHandle = nativePtr;
        commandBuffer = (ByteBuffer) objects[1];
        inputBuffer = (ByteBuffer) objects[2];
        errorBuffer = (ByteBuffer) objects[3];
        outputBuffer = (ByteBuffer) objects[4];
        resultBuffer = (ByteBuffer) objects[5];

        File file = AgentSupport.getNativeDirectory(InstallationInfo.getInstallationDirectory());
        // The command is launched through a helper executable in the installation's native
        // directory, and path is passed as exec0's environment argument. Both are encoded for the
        // current platform.
        byte[] jpspawnhelper = AgentUtils.encodeFile(new File(file, "jpspawnhelper"), AgentUtils.isWindows());
        long result = exec0(nativePtr, jpspawnhelper, encodeArguments(command), AgentUtils.encodeString(path, AgentUtils.isWindows()));
        if (result != 0)
        {
            throw new IOException("could not start process via terminal " + result);
        }

        // The exit watcher and the output pump start only after exec0 succeeded, so both work on a
        // running child.
        exitFuture = CompletableFuture.supplyAsync(this::waitForExit, EXECUTOR);
        EXECUTOR.execute(() -> pumpOutput(nlResponder));
        CLEANER.register(this, () -> destroy0(nativePtr));
    }

    /**
     * Blocks in waitForExit0 on a background thread. closing is checked before the status, so a
     * process stopped through destroy or terminate ends with ProcessDestroyedException even if it
     * exited with 0 or 255.
     */
    private int waitForExit()
    {
        int result = waitForExit0(nativeHandle);
        if (closing)
        {
            throw new CompletionException(new ProcessDestroyedException());
        }
        if (result == 255)
        {
            throw new CompletionException(new IOException("SSH connection failed."));
        }
        return result;
    }

    /**
     * Only marks the terminal as closing and sends SIGTERM; waiting and closing channels are left
     * to close.
     */
    @Override
    public void destroy()
    {
        closing = true;
        kill0(nativeHandle, SIGTERM);
    }

    /**
     * Reached from close after its wait fails and from the pump on any failure. It waits up to 1
     * second after SIGTERM; on timeout or error it fails the future, closes all channels and then
     * sends SIGKILL.
     */
    private synchronized void terminate()
    {
        closing = true;
        kill0(nativeHandle, SIGTERM);
        try
        {
            exitFuture.get(1, TimeUnit.SECONDS);
        }
        catch (Exception ignored)
        {
            exitFuture.completeExceptionally(new ProcessDestroyedException());
            closeHandles();
            // Give a last chance to shut down
            kill0(nativeHandle, SIGKILL);
        }
    }

    @Override
    public synchronized void close() throws IOException
    {
        // Sends SIGTERM, then waits up to 5 seconds. On timeout or error it records
        // KILLED_EXIT_CODE, which has no effect if the future already finished, and escalates
        // through terminate. Channels are closed afterwards in every case.
        destroy();

        try
        {
            getExitFuture().get(5, TimeUnit.SECONDS);
        }
        catch (ProcessDestroyedException ignored)
        {
        }
        catch (Exception ignored)
        {
            exitFuture.complete(KILLED_EXIT_CODE);
            terminate();
        }

        closeHandles();
    }

    /**
     * Closes all five channels; both close and terminate call it.
     */
    private void closeHandles()
    {
        closeHandle0(nativeHandle, CHANNEL_4);
        closeHandle0(nativeHandle, CHANNEL_2);
        closeHandle0(nativeHandle, CHANNEL_3);
        closeHandle0(nativeHandle, CHANNEL_0);
        closeHandle0(nativeHandle, CHANNEL_1);
    }

    /**
     * True when channel 0 reports an error, or when the exit future is done and no channel 0 bytes
     * remain. For example, an exited process with 12 unread bytes is not finished until they are
     * read.
     */
    @Override
    public boolean isFinished()
    {
        int available0 = available0(nativeHandle, 0);
        return available0 < 0 || exitFuture.isDone() && available0 == 0;
    }

    @Override
    public CompletableFuture<Integer> getExitFuture()
    {
        return exitFuture;
    }

    @Override
    @SuppressWarnings("resource")
    public synchronized OutputStream getOutputStream()
    {
        if (stdinStream == null)
        {
            stdinStream = new PipeOutputStream(this);
        }
        return stdinStream;
    }

    @Override
    @SuppressWarnings("resource")
    public synchronized InputStream getInputStream()
    {
        if (stdoutStream == null)
        {
            stdoutStream = new PipeInputStream(this, inputBuffer, CHANNEL_0);
        }
        return stdoutStream;
    }

    @Override
    @SuppressWarnings("resource")
    public synchronized InputStream getErrorStream()
    {
        if (stderrStream == null)
        {
            stderrStream = new PipeInputStream(this, errorBuffer, CHANNEL_1);
        }
        return stderrStream;
    }

    /**
     * On Windows the whole command becomes one command line, each argument quoted and escaped; for
     * example a b and c give "a b" "c". Elsewhere each argument is encoded on its own.
     */
    private static byte[][] encodeArguments(List<String> command)
    {
        if (AgentUtils.isWindows())
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < command.size(); i++)
            {
                if (i > 0)
                {
                    sb.append(" ");
                }
                sb.append('"');
                appendWindowsArgument(sb, command.get(i));
                sb.append('"');
            }

            return new byte[][] {
                    AgentUtils.encodeString(sb.toString(), true)
            };
        }
        else
        {
            return AgentUtils.encodeStrings(command.toArray(String[]::new), false);
        }
    }

    // Escapes backslashes and quotes of an argument for a quoted Windows command line
    static void appendWindowsArgument(StringBuilder sb, String arg)
    {
        for (int idx = 0; idx < arg.length(); idx++)
        {
            char c = arg.charAt(idx);
            // A run of backslashes is counted and doubled only when it ends the argument or
            // precedes a quote, since there it would otherwise escape the closing or literal
            // quote. For example, a\"b becomes a\\\"b, while a\b stays unchanged.
            if (c == '\\')
            {
                // advance past any further backslashes
                int numberBackslashes = 0;
                while (idx < arg.length() && arg.charAt(idx) == '\\')
                {
                    numberBackslashes++;
                    idx++;
                }

                // escape if the backslashes reach the end of our arg,
                // or are followed by a quote char
                if (idx == arg.length() || arg.charAt(idx) == '"')
                {
                    sb.append("\\".repeat(Math.max(0, (numberBackslashes * 2))));
                }
                else
                {
                    sb.append("\\".repeat(Math.max(0, numberBackslashes)));
                }
                // After the run, idx points past it; stepping back one lets the for loop's
                // increment land on the first character after the run.
                idx--; // skip to the last backslash reached and rewind to return to loop logic
            }
            else if (c == '"')
            {
                sb.append("\\\"");
            }
            else
            {
                sb.append(c);
            }
        }
    }

    /**
     * Runs until end of output or an error, accumulating CHANNEL_2 bytes in sb. Whenever nothing
     * is ready, the collected text is offered to processOutputChunk, so a prompt is handled once
     * output pauses. Nothing being ready means a zero availability on systems other than Windows
     * and macOS, or WOULD_BLOCK from read0.
     */
    private void pumpOutput(Function<String, String> nlResponder)
    {
        try
        {
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            for (boolean eof = false; !eof; )
            {
                if (AgentUtils.isWindows() || AgentUtils.isMacOs())
                {
                    // Availability is not polled on these platforms
                }
                else
                {
                    int available0 = available0(nativeHandle, CHANNEL_2);
                    if (available0 == ERROR_CODE)
                    {
                        // An availability error ends pumping without calling terminate.
                        return;
                    }

                    if (available0 == 0)
                    {
                        processOutputChunk(nlResponder, sb);
                        LockSupport.parkNanos(POLL_INTERVAL_NANOS);
                        continue;
                    }
                }

                int length = read0(nativeHandle, 2, BUFFER_SIZE);
                if (length == WOULD_BLOCK)
                {
                    processOutputChunk(nlResponder, sb);
                    LockSupport.parkNanos(POLL_INTERVAL_NANOS);
                }
                else if (length <= 0)
                {
                    eof = true;
                }
                else
                {
                    outputBuffer.rewind();
                    outputBuffer.get(buffer, 0, length);
                    sb.write(buffer, 0, length);
                    LockSupport.parkNanos(POLL_INTERVAL_NANOS);
                }
            }
        }
        catch (ProcessDestroyedException ignored)
        {
            // Any failure of the pump, including a destroyed process, stops the child through
            // terminate.
            terminate();
        }
        catch (Exception ex)
        {
            if (Boolean.getBoolean("zendeno.debugPty"))
            {
                ex.printStackTrace();
            }
            terminate();
        }
    }

    /**
     * Decodes everything collected so far as UTF-8, strips ANSI sequences, removes carriage
     * returns and trims. Bytes stay in sb until the text contains a colon, so a prompt such as
     * Password: split across two reads is seen whole. Then sb is cleared and the text goes to
     * nlResponder; a null reply sends nothing.
     */
    private void processOutputChunk(Function<String, String> nlResponder, ByteArrayOutputStream sb)
    {
        if (sb.size() > 0)
        {
            String nlInput;
            try
            {
                nlInput = AnsiStripper.strip(sb.toString(StandardCharsets.UTF_8)).trim().replace("\r", "").trim();
            }
            catch (Throwable ignored)
            {
                // A failure while decoding or stripping counts as empty text, which has no colon,
                // so sb keeps its bytes for the next attempt.
                nlInput = "";
            }
            if (nlInput.contains(":"))
            {
                sb.reset();
                String nlOutput = nlResponder.apply(nlInput);
                if (nlOutput != null)
                {
                    byte[] bytes = nlOutput.getBytes(StandardCharsets.UTF_8);
                    // The reply is copied to the start of resultBuffer on writerExecutor. A write
                    // error is rethrown wrapped and ends only that task.
                    writerExecutor.execute(() -> {
                        try
                        {
                            resultBuffer.rewind();
                            resultBuffer.put(bytes);
                            writeBytes(CHANNEL_4, bytes.length);
                        }
                        catch (IOException e)
                        {
                            throw new WrappedException(e);
                        }
                    });
                }
            }
        }
    }

    /**
     * Calls write0 until toWrite reaches zero, subtracting each count; for example, 8192 pending
     * and 5000 written leaves 3192 for the next call. Callers place the data at the start of the
     * channel's buffer first.
     */
    void writeBytes(int channel, int toWrite) throws IOException
    {
        while (toWrite > 0)
        {
            int written = PtyTerminal.write0(nativeHandle, channel, toWrite);
            if (written == PtyTerminal.ERROR_CODE)
            {
                throw new IOException("Could not write to stream");
            }
            toWrite -= written;
        }
    }

}
