/*
 * Implements TerminalProcess with a plain java.lang.Process and its pipes instead of a
 * pseudo-terminal. A non-null path replaces PATH in the child's environment. The exit future waits
 * on Process.waitFor in the common fork-join pool, and close escalates from destroy to
 * destroyForcibly after 5 seconds. nlResponder is accepted but not used.
 */
package com.zendeno.frontend.terminal;

import com.welneria.remote.ssh.terminal.ProcessDestroyedException;
import com.welneria.remote.ssh.terminal.TerminalProcess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class ProcessTerminal implements TerminalProcess
{
    private final Process process;
    private final CompletableFuture<Integer> exitFuture;

    public ProcessTerminal(List<String> command, String path, Function<String, String> nlResponder) throws IOException
    {
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        if (path != null)
        {
            processBuilder.environment().put("PATH", path);
        }
        process = processBuilder.start();
        exitFuture = CompletableFuture.supplyAsync(() -> {
            try
            {
                return process.waitFor();
            }
            catch (InterruptedException e)
            {
                // An interrupt while waiting fails the future with a RuntimeException wrapping it.
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public CompletableFuture<Integer> getExitFuture()
    {
        return exitFuture;
    }

    @Override
    public OutputStream getOutputStream()
    {
        return process.getOutputStream();
    }

    @Override
    public InputStream getInputStream()
    {
        return process.getInputStream();
    }

    @Override
    public InputStream getErrorStream()
    {
        return process.getErrorStream();
    }

    @Override
    public void destroy()
    {
        process.destroy();
    }

    @Override
    public boolean isFinished()
    {
        try
        {
            // Finished only once the process has exited and no stdout bytes remain unread; a
            // failing availability check counts as finished.
            return !process.isAlive() && process.getInputStream().available() == 0;
        }
        catch (IOException ignored)
        {
            return true;
        }
    }

    @Override
    public void close() throws IOException
    {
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
            // KILLED_EXIT_CODE is recorded only if the future has not completed yet;
            // destroyForcibly follows after any timeout or failure.
            exitFuture.complete(PtyTerminal.KILLED_EXIT_CODE);
            // Give a last chance to kill
            process.destroyForcibly();
        }
    }
}
