/*
 * Wraps the JVM console as a ConsoleInterface. Output goes through the console's PrintWriter,
 * input through its line and password readers, and end of input becomes an EndOfInputException.
 */
package com.zendeno.cli.console;

import com.zendeno.agent.util.AgentPlatform;

import java.io.Console;
import java.io.PrintWriter;

/**
 * Handles input and output on the console
 */
public class ConsoleTerminal implements ConsoleInterface {
    private Console console;
    private PrintWriter writer;

    /**
     * Needs a JVM with a console, since System.console() returns null without one and writer()
     * would then fail here.
     */
    public ConsoleTerminal() {
        console = System.console();
        writer = console.writer();

        if (!AgentPlatform.isWindows()) {
            print("\033[?7h"); // turn line wrap back on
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
    public void flush() {
        console.flush();
    }

    @Override
    public String readLine(String prompt) throws EndOfInputException {
        String s = console.readLine(prompt);
        if (s == null) {
            throw new EndOfInputException();
        }

        return s;
    }

    @Override
    public String readSecret(String prompt) throws EndOfInputException {
        // Echo is off while typing, and a null at end of input becomes EndOfInputException.
        char[] secret = console.readPassword();
        if (secret == null) {
            throw new EndOfInputException();
        }

        return new String(secret);
    }


    @Override
    public void finish() {

    }
}
