package com.zendeno.cli.console;

/**
 * Where ConsolePrompt writes its text and reads the user's answers: the interactive terminal
 * (ConsoleTerminal) or plain standard streams (PlainConsole).
 */
public interface ConsoleSink {

	void print(String text);

	void println(String text);

	void newLine();

	void flush();

	void waitForEnter();

	/**
	 * Throws EndOfInputException when the input has ended, so no caller sees null.
	 */
	String readLine(String prompt) throws EndOfInputException;

	String readPassword(String prompt) throws EndOfInputException;
}
