/*
 * Runs interactive console dialogs on top of a ConsoleSink picked at construction: ConsoleTerminal
 * when the JVM has an interactive console, otherwise PlainConsole. Short output goes through
 * write, which remembers the last text so a line begun with a carriage return is finished before
 * normal output. Long text goes through printWrapped, which wraps words at 75 columns and pauses
 * for Enter every 23 lines. The yes/no, OK and proceed questions all reduce to choose,
 * chooseMultiple reads its answer through promptWithDefault, and line input ends in readInput; the
 * prompting loops repeat until an answer is accepted.
 */
package com.zendeno.cli.console;

import com.zendeno.attach.AttachMessages;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class ConsolePrompt implements ConsoleIO {

	private static ConsolePrompt instance;

	/**
	 * Lazily creates one shared instance on first call; the constructor stays public, so callers
	 * may still build separate instances with their own sink.
	 */
	public static ConsolePrompt getInstance() {
		if (instance == null) {
			instance = new ConsolePrompt();
		}
		return instance;
	}

	/**
	 * Column limit used by printWrapped; a word is moved to a new line only when the current width
	 * plus the word exceeds it.
	 */
	private static final int MAX_LINE_WIDTH = 75;
	private static final int INDENT_WIDTH = 25;

	private ConsoleSink sink;
	/**
	 * Text of the most recent write call, kept only to detect output that began with a carriage
	 * return.
	 */
	private String lastPrinted;

	public ConsolePrompt() {
		sink = createSink();
	}

	private ConsoleSink createSink() {
		// System.console() is null when the JVM has no interactive console, for example when input
		// or output is redirected.
		if (System.console() != null) {
			return new ConsoleTerminal();
		}
		return new PlainConsole();
	}

	@Override
	public void waitForEnter() throws EndOfInputException {
		println("[" + AttachMessages.getString("enter.key.console") + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		readInput();
	}

	@Override
	public void newLine() {
		println(""); //$NON-NLS-1$
	}

	@Override
	public void printWrapped(String text) throws EndOfInputException {
		// Null text prints the literal "null" and skips wrapping and paging.
		if (text == null) {
			sink.println("null"); //$NON-NLS-1$
			sink.flush();
			return;
		}

		text = text.replaceAll("\u00A9", "(C)"); //$NON-NLS-1$ //$NON-NLS-2$
		text = text.replaceAll("\u00AE", "(R)"); //$NON-NLS-1$ //$NON-NLS-2$
		text = text.replaceAll("\u2022", "*"); //$NON-NLS-1$ //$NON-NLS-2$

		int lineCount = 0;
		boolean isNewLine = false;

		// Returning the delimiters as tokens lets each line break be counted; a "\r\n" pair yields
		// a '\r' token, which is skipped, then a '\n' token.
		StringTokenizer lineTokenizer = new StringTokenizer(text, "\n\r", true); //$NON-NLS-1$
		while (lineTokenizer.hasMoreTokens()) {
			String line = lineTokenizer.nextToken();
			if (line.length() == 1 && line.charAt(0) == '\n') {
				sink.newLine();
				isNewLine = true;
				lineCount++;
				// lineCount counts both explicit breaks and wrap breaks, so the reader is asked to
				// press Enter after every 23 output lines, e.g. at counts 23 and 46.
				if (lineCount % 23 == 0) {
					waitForEnter();
				}
				continue;
			} else if (line.length() <= 1 && line.charAt(0) == '\r') {
				continue;
			}
			// Remembers that the last token was text, so a final newline is added only if the text
			// did not already end with one.
			isNewLine = false;

			StringTokenizer tokenizer = new StringTokenizer(line, " "); //$NON-NLS-1$
			int currentWidth = 0;
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();

				// The width check ignores the separating space: at width 70 a 5-character word
				// stays on the line (70 + 5 = 75), printed after a space, ending at 76, while a
				// 6-character word breaks.
				if (currentWidth != 0 && currentWidth + token.length() > MAX_LINE_WIDTH) {
					sink.newLine();
		        	currentWidth = 0;
		        	lineCount++;
					if (lineCount % 23 == 0) {
						waitForEnter();
					}
				} else if (currentWidth > 0) {
					sink.print(" "); //$NON-NLS-1$
		        	currentWidth += 1;
				}
				// Non-breaking spaces become plain spaces only after splitting on " ", so words
				// joined by one are kept together on a line.
				sink.print(token.replace('\u00A0', ' '));
		        currentWidth += token.length();
			}
		}
		if (!isNewLine) {
			sink.newLine();
		}
	}

	@Override
	public void print(Object obj) {
		write(obj, false);
	}

	@Override
	public void println(Object obj) {
		write(obj, true);
	}

	@Override
	public void print(String text) {
		print((Object) text);
	}

	@Override
	public void println(String text) {
		println((Object) text);
	}

	private void write(Object obj, boolean addNewline) {
		String text;
		if (obj == null) {
			text = "null"; //$NON-NLS-1$
		} else {
			text = obj.toString().replace('\u00A0', ' ');
		}

		// Text starting with "\r" returns to the start of its line; if the next text does not, a
		// newline is emitted first so it does not write over that line.
		if (lastPrinted != null && lastPrinted.startsWith("\r") && !text.startsWith("\r")) { //$NON-NLS-1$ //$NON-NLS-2$
			sink.newLine();
		}

		if (addNewline) {
			sink.println(text);
		} else {
			sink.print(text);
		}
		lastPrinted = text;

		// Flushing after each write makes prompts visible before the following read blocks.
		sink.flush();
	}

	@Override
	public boolean askYesNo(String question) throws EndOfInputException {
		return askYesNo(question, true);
	}

	@Override
	public boolean askYesNo(String question, boolean defaultYes) throws EndOfInputException {
		// Index 0 is the yes answer, so the default flag picks index 0 or 1 as the answer to an
		// empty reply, and the result is true only for index 0.
		int result = choose(question,
				new String[] { AttachMessages.getString("yes.answer.console"), AttachMessages.getString("no.answer.console") }, //$NON-NLS-1$ //$NON-NLS-2$
				new String[] { AttachMessages.getString("yes.answer.mnemonic"), AttachMessages.getString("no.answer.mnemonic") }, //$NON-NLS-1$ //$NON-NLS-2$
				defaultYes ? 0 : 1);
		return result == 0;
	}

	@Override
	public boolean askOk(String question) throws EndOfInputException {
		return askOk(question, true);
	}

	@Override
	public boolean askOk(String question, boolean defaultOk) throws EndOfInputException {
		int result = choose(question,
				new String[] { AttachMessages.getString("ok.answer.console"), AttachMessages.getString("cancel.answer.console") }, //$NON-NLS-1$ //$NON-NLS-2$
				new String[] { AttachMessages.getString("ok.answer.mnemonic"), AttachMessages.getString("cancel.answer.mnemonic") }, //$NON-NLS-1$ //$NON-NLS-2$
				defaultOk ? 0 : 1);
		return result == 0;
	}

	@Override
	public boolean askProceed(String question) throws EndOfInputException {
		return askProceed(question, true);
	}

	@Override
	public boolean askProceed(String question, boolean defaultProceed) throws EndOfInputException {
		int result = choose(question,
				new String[] { AttachMessages.getString("proceed.answer.console"), AttachMessages.getString("cancel.answer.console") }, //$NON-NLS-1$ //$NON-NLS-2$
				new String[] { AttachMessages.getString("proceed.answer.mnemonic"), AttachMessages.getString("cancel.answer.mnemonic") }, //$NON-NLS-1$ //$NON-NLS-2$
				defaultProceed ? 0 : 1);
		return result == 0;
	}

	@Override
	public String promptWithDefault(String prompt, String defaultValue) throws EndOfInputException {
		if (prompt != null && prompt.length() != 0) {
			println(prompt);
		}

		// The default is shown in brackets; promptWithDefault returns it when the reply is empty
		// or only whitespace.
		if (defaultValue != null) {
			println("[" + defaultValue + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String line = readInput();

		if (line.trim().length() == 0 && defaultValue != null) {
			return defaultValue;
		}
		return line;
	}

	@Override
	public String readPasswordOrDefault(String prompt, String defaultValue) throws EndOfInputException {
		if (prompt != null && prompt.length() != 0) {
			println(prompt);
		}

		// Unlike promptWithDefault, the default value is not shown to the user before reading.
		String line = sink.readPassword(""); //$NON-NLS-1$

		if (line.trim().length() == 0 && defaultValue != null) {
			return defaultValue;
		}
		return line;
	}

	@Override
	public int choose(String prompt, String[] labels, String[] keys) throws EndOfInputException {
		return choose(prompt, labels, keys, -1);
	}

	@Override
	public int choose(String prompt, String[] labels, String[] keys, int defaultIndex) throws EndOfInputException {
		return choose(prompt, labels, keys, defaultIndex, false, false);
	}

	@Override
	public int choose(String prompt, String[] labels, String[] keys, int defaultIndex, boolean allowNoChoice, boolean vertical) throws EndOfInputException {
		// Without keys, choices are picked by number: three labels get keys "1", "2" and "3".
		if (keys == null) {
			keys = numberLabels(labels.length);
		}
		String choiceText = buildChoiceText(labels, keys, defaultIndex, vertical);

		while (true) {
			if (prompt != null && prompt.length() != 0) {
				println(prompt);
			}
			println(choiceText);

			String input = readInput().trim();
			// Keys are compared before the empty-input check, so a choice whose key is "" is
			// chosen by pressing Enter even when a default is set.
			for (int i = 0; i < labels.length; ++i) {
				if (keys[i].equals(input)) {
					return i;
				}
			}
			// Empty input returns the default if there is one, else -1 when no choice is allowed;
			// any other unmatched input, or empty input with neither, prints the prompt again.
			if (input.length() == 0) {
				if (defaultIndex > -1) {
					return defaultIndex;
				}
				if (allowNoChoice) {
					return -1;
				}
			}
		}
	}

	/**
	 * For labels {"Yes", "No"}, keys {"y", "n"} and default 0, the non-vertical form is "Yes [y, "
	 * plus the Enter-key label and "], No [n]"; vertical output puts each choice on its own line.
	 */
	private String buildChoiceText(String[] labels, String[] keys, int defaultIndex, boolean vertical) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < labels.length; ++i) {
			buf.append(labels[i]);
			if (keys[i].equals("")) { //$NON-NLS-1$
				buf.append(" [" + AttachMessages.getString("enter.key.console") + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else {
				buf.append(" [").append(keys[i]); //$NON-NLS-1$
				if (defaultIndex == i) {
					buf.append(", ").append(AttachMessages.getString("enter.key.console")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				buf.append("]"); //$NON-NLS-1$
			}
			if (i < labels.length - 1) {
				if (vertical) {
					buf.append("\n"); //$NON-NLS-1$
				} else {
					buf.append(", "); //$NON-NLS-1$
				}
			}
		}
		return buf.toString();
	}

	@Override
	public int[] chooseMultiple(String prompt, String[] labels, String[] keys, int[] defaults, boolean vertical) throws EndOfInputException {
		if (keys == null) {
			keys = numberLabels(labels.length);
		}
		StringBuilder buf = new StringBuilder();
		if (defaults != null) {
			for (int i = 0; i < defaults.length; ++i) {
				// Each default must be a valid index into keys; with numbered keys, defaults {0,
				// 2} become the default answer "1,3".
				buf.append(keys[defaults[i]]);
				if (i < defaults.length - 1) {
					buf.append(","); //$NON-NLS-1$
				}
			}
		}
		String choiceText = buildChoiceText(labels, keys, -1, vertical);
		String fullPrompt = choiceText + "\n" + AttachMessages.getString("enter.list.of.values.console"); //$NON-NLS-1$ //$NON-NLS-2$

		while (true) {
			if (prompt != null && prompt.length() != 0) {
				println(prompt);
			}
			// An empty reply returns the joined defaults; when defaults is null that string is
			// empty, so an empty reply yields an empty array.
			String input = promptWithDefault(fullPrompt, buf.toString());

			boolean invalid = false;
			Set<Integer> allChoices = new HashSet<Integer>();
			StringTokenizer tokenizer = new StringTokenizer(input, ","); //$NON-NLS-1$
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken().trim();
				boolean found = false;
				for (int i = 0; i < keys.length; ++i) {
					if (keys[i].equals(token)) {
						allChoices.add(i);
						found = true;
						break;
					}
				}
				// A single unknown token rejects the whole reply and the question is asked again.
				if (!found) {
					invalid = true;
					break;
				}
			}

			if (invalid) {
				continue;
			}

			// Duplicates collapse in the set, and the array follows the set's iteration order
			// rather than the order typed.
			int[] allChoicesArray = new int[allChoices.size()];
			int i = 0;
			for (Integer index : allChoices) {
				allChoicesArray[i++] = index;
			}
			return allChoicesArray;
		}
	}

	private String[] numberLabels(int count) {
		String[] labels = new String[count];
		for (int i = 0; i < labels.length; ++i) {
			labels[i] = String.valueOf(i + 1);
		}
		return labels;
	}

	public void printStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		// The trace is rendered into a string so it goes through the sink with other console
		// output.
		t.printStackTrace(new PrintWriter(writer));
		sink.print(writer.toString());
		sink.flush();
	}

	public synchronized void flush() {
		// Only delegates to the sink; ConsoleTerminal does nothing here.
		sink.waitForEnter();
	}

	@Override
	public String readInput() throws EndOfInputException {
		return sink.readLine(""); //$NON-NLS-1$
	}
}
