/*
 * Implements ConsoleIO on top of the JVM's System.console(), writing through its PrintWriter and
 * reading lines and passwords from it. End of input during either kind of read is raised as
 * InputClosedException.
 */
package com.zendeno.cli.console;

import com.zendeno.agent.util.AnsiSupport;

import java.io.Console;
import java.io.PrintWriter;

public class SystemConsole implements ConsoleIO {
    private Console console = System.console();
    private PrintWriter writer;

    public SystemConsole() {
        writer = console.writer();
        // Unless ANSI output is disabled, sends the terminal autowrap-on sequence so that long
        // lines wrap at the screen edge.
        if (!AnsiSupport.isDisabled()) {
            // Enable line wrapping
            print("\u001b[?7h");
        }
    }

    @Override
    public void print(String s) {
        writer.print(s);
    }

    @Override
    public void println(String s) {
        writer.println(s);
    }

    @Override
    public void newLine() {
        writer.println();
    }

    @Override
    public String readLine(String prompt) throws InputClosedException {
        String line = console.readLine(prompt);
        if (line == null)
            throw new InputClosedException();
        return line;
    }

    @Override
    public String readPassword(String prompt) throws InputClosedException {
        char[] password = console.readPassword();
        if (password == null)
            throw new InputClosedException();
        return new String(password);
    }

    @Override
    public void flush() {
        console.flush();
    }

    /**
     * There is no state to reset here.
     */
    @Override
    public void reset() {
    }

}
