/*
 * Writes console output through the JVM's Console writer and reads lines and passwords from the
 * same Console. Its constructor needs System.console() to be non-null, which ConsolePrompt checks
 * before creating it; a null read, meaning input has ended, becomes EndOfInputException.
 */
package com.zendeno.cli.console;

import com.zendeno.agent.AgentEnvironment;

import java.io.Console;
import java.io.PrintWriter;

public class ConsoleTerminal implements ConsoleSink {

	private PrintWriter writer;
	private Console console;

	public ConsoleTerminal() {
		console = System.console();
		writer = console.writer();

		if (!AgentEnvironment.isWindows()) {
			// This escape sequence turns line autowrap on and is skipped on Windows, whose console
			// does not take it.
			print("\033[?7h"); // set autowrap
		}
	}

	@Override
	public void print(String text) {
		writer.print(text);
	}

	@Override
	public void println(String text) {
		writer.println(text);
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
	public void waitForEnter() {
	}

	@Override
	public String readLine(String prompt) throws EndOfInputException {
		// Console.readLine returns null at end of input.
		String result = console.readLine(prompt);
		if (result == null) {
			throw new EndOfInputException();
		}
		return result;
	}

	@Override
	public String readPassword(String prompt) throws EndOfInputException {
		// The prompt argument is not used; Console.readPassword reads with echo turned off.
		char[] result = console.readPassword();
		if (result == null) {
			throw new EndOfInputException();
		}
		return new String(result);
	}
}
