/*
 * Declares the console operations the command-line code relies on: plain and wrapped output,
 * reading a line, yes/no, OK/cancel and proceed questions, single and multiple choice, prompts
 * with a default, password reads and waiting for Enter. Each method that reads input may throw
 * EndOfInputException, which ConsoleTerminal raises when the console has no more input.
 */
package com.zendeno.cli.console;

public interface ConsoleIO {

	void print(Object obj);
	void println(Object obj);
	void print(String str);
	void println(String str);
	void newLine();
	void printWrapped(String text) throws EndOfInputException;

	String readInput() throws EndOfInputException;

	boolean askYesNo(String question) throws EndOfInputException;
	boolean askYesNo(String question, boolean yes) throws EndOfInputException;
	boolean askOk(String question) throws EndOfInputException;
	boolean askOk(String question, boolean ok) throws EndOfInputException;
	boolean askProceed(String question) throws EndOfInputException;
	boolean askProceed(String question, boolean proceed) throws EndOfInputException;

	/**
	 * Here choices are the displayed texts and labels the keys typed to pick them; ConsolePrompt
	 * names the same two arrays labels and keys.
	 */
	int choose(String question, String choices[], String labels[]) throws EndOfInputException;
	int choose(String question, String choices[], String labels[], int defaultIndex) throws EndOfInputException;
	int choose(String question, String choices[], String labels[], int defaultIndex, boolean allowNoChoice, boolean vertical) throws EndOfInputException;
	int[] chooseMultiple(String question, String choices[], String labels[], int defaults[], boolean vertical) throws EndOfInputException;

	String promptWithDefault(String prompt, String defaultValue) throws EndOfInputException;
	String readPasswordOrDefault(String prompt, String defaultValue) throws EndOfInputException;

	void waitForEnter() throws EndOfInputException;
}
