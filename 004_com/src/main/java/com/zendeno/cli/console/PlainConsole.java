package com.zendeno.cli.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Sink on standard input and output, used when the JVM has no interactive console, for example
 * when input or output is redirected. Passwords are read like any other line, since plain streams
 * cannot hide the echo.
 */
public class PlainConsole implements ConsoleSink {

	private final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
	private final PrintStream out = System.out;

	@Override
	public void print(String text) {
		out.print(text);
	}

	@Override
	public void println(String text) {
		out.println(text);
	}

	@Override
	public void newLine() {
		out.println();
	}

	@Override
	public void flush() {
		out.flush();
	}

	/**
	 * There is no terminal to wait on; pending output is flushed.
	 */
	@Override
	public void waitForEnter() {
		out.flush();
	}

	@Override
	public String readLine(String prompt) throws EndOfInputException {
		out.print(prompt);
		out.flush();
		String line;
		try {
			line = reader.readLine();
		} catch (IOException e) {
			// A failing input stream can give no more answers, the same as a closed one.
			throw new EndOfInputException();
		}
		if (line == null) {
			throw new EndOfInputException();
		}
		return line;
	}

	@Override
	public String readPassword(String prompt) throws EndOfInputException {
		return readLine(prompt);
	}
}
