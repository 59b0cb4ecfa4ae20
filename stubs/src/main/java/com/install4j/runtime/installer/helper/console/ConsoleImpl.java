// Stand-in for the installer runtime's com.install4j.runtime.installer.helper.console.ConsoleImpl (not the real product): only the members this project calls.
package com.install4j.runtime.installer.helper.console;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.install4j.api.screens.MessageStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Plain text console on standard input and output, or on a JLine terminal when one is given.
 * {@link #getInstance()} hands out the rich console of the project when the process runs on an
 * interactive terminal and the system property {@code install4j.plainConsole} is not set.
 */
public class ConsoleImpl implements Console {

    private static final String PLAIN_CONSOLE_PROPERTY = "install4j.plainConsole";
    private static final String RICH_CONSOLE_CLASS = "com.install4j.runtime.installer.helper.console.RichConsoleImpl";

    private static volatile boolean stderrOnly;
    private static ConsoleImpl instance;
    private static BufferedReader stdinReader;

    private final JLineConsoleAccess jlineAccess;

    protected ConsoleImpl() {
        this.jlineAccess = null;
    }

    protected ConsoleImpl(JLineConsoleAccess jlineAccess) {
        this.jlineAccess = jlineAccess;
    }

    public static synchronized ConsoleImpl getInstance() {
        if (instance == null) {
            instance = createConsole();
        }
        return instance;
    }

    private static ConsoleImpl createConsole() {
        if (!Boolean.getBoolean(PLAIN_CONSOLE_PROPERTY) && isInteractive() && !stderrOnly) {
            try {
                Class<?> richClass = Class.forName(RICH_CONSOLE_CLASS, true, ConsoleImpl.class.getClassLoader());
                return (ConsoleImpl) richClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                // no rich console available: fall back to the plain one
            }
        }
        return new ConsoleImpl();
    }

    private static boolean isInteractive() {
        java.io.Console console = System.console();
        return console != null && console.isTerminal();
    }

    /**
     * Sends all console output to standard error, so that standard output stays free for a
     * protocol.
     */
    public static void setStderrOnly() {
        stderrOnly = true;
    }

    // ---- output

    private PrintStream outStream() {
        return stderrOnly ? System.err : System.out;
    }

    private void write(String text, boolean newline) {
        PrintWriter terminalWriter = jlineAccess != null && !stderrOnly ? jlineAccess.writer() : null;
        if (terminalWriter != null) {
            terminalWriter.print(text);
            if (newline) {
                terminalWriter.println();
            }
            terminalWriter.flush();
        } else {
            PrintStream out = outStream();
            out.print(text);
            if (newline) {
                out.println();
            }
            out.flush();
        }
    }

    public void print(Object value) {
        write(String.valueOf(value), false);
    }

    @Override
    public void println(Object value) {
        String text = String.valueOf(value);
        write(isInitWrapping() ? wrap(text, getHorizontalSize()) : text, true);
    }

    @Override
    public void println() {
        write("", true);
    }

    public void println(Object value, MessageStatus status) {
        if (status == MessageStatus.ERROR) {
            println("ERROR: " + value);
        } else {
            println(value);
        }
    }

    public void showFailure(String message) {
        println("ERROR: " + message);
    }

    public void setStatusMessage(String message) {
        if (message != null && !message.trim().isEmpty()) {
            println(message);
        }
    }

    public void setPercentCompleted(int value) {
    }

    public void setSecondaryPercentCompleted(int value) {
    }

    public void setIndeterminateProgress(boolean indeterminateProgress) {
    }

    // ---- layout

    /**
     * Whether printed text is wrapped at the console width.
     */
    protected boolean isInitWrapping() {
        return true;
    }

    protected int getHorizontalSize() {
        return intFromEnv("COLUMNS", 80);
    }

    protected int getVerticalSize() {
        return intFromEnv("LINES", 24);
    }

    private static int intFromEnv(String name, int fallback) {
        try {
            String value = System.getenv(name);
            return value == null ? fallback : Math.max(10, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String wrap(String text, int width) {
        StringBuilder result = new StringBuilder();
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                result.append('\n');
            }
            String line = lines[i];
            while (line.length() > width) {
                int cut = line.lastIndexOf(' ', width);
                if (cut <= 0) {
                    cut = width;
                }
                result.append(line, 0, cut).append('\n');
                line = line.substring(cut).replaceFirst("^ ", "");
            }
            result.append(line);
        }
        return result.toString();
    }

    // ---- input

    private String readLine(String prompt) throws UserCanceledException {
        if (jlineAccess != null && !stderrOnly) {
            return jlineAccess.readLine(prompt);
        }
        print(prompt);
        try {
            BufferedReader reader;
            synchronized (ConsoleImpl.class) {
                if (stdinReader == null) {
                    stdinReader = new BufferedReader(new InputStreamReader(System.in));
                }
                reader = stdinReader;
            }
            String line = reader.readLine();
            if (line == null) {
                throw new UserCanceledException();
            }
            return line;
        } catch (IOException e) {
            throw new UserCanceledException();
        }
    }

    @Override
    public String askString(String message, String defaultValue) throws UserCanceledException {
        String prompt = (message == null ? "" : message) + (defaultValue != null ? " [" + defaultValue + "]" : "") + " ";
        String answer = readLine(prompt).trim();
        if (answer.isEmpty() && defaultValue != null) {
            return defaultValue;
        }
        return answer;
    }

    /**
     * Asks for a secret; the answer is not shown while it is typed where the terminal allows
     * that.
     */
    public String askPassword(String message, String defaultValue) throws UserCanceledException {
        String prompt = (message == null ? "" : message) + " ";
        String answer;
        if (jlineAccess != null && !stderrOnly) {
            answer = jlineAccess.readPassword(prompt);
        } else if (isInteractive()) {
            print(prompt);
            char[] password = System.console().readPassword();
            if (password == null) {
                throw new UserCanceledException();
            }
            answer = new String(password);
        } else {
            answer = readLine(prompt);
        }
        return answer.isEmpty() && defaultValue != null ? defaultValue : answer;
    }

    /**
     * Asks for a file system path: quotes are removed and a leading ~ stands for the home
     * directory.
     */
    public String askPath(String message, String defaultValue) throws UserCanceledException {
        return processPath(askString(message, defaultValue));
    }

    protected String processPath(String path) {
        if (path == null) {
            return null;
        }
        String result = path.trim();
        if (result.length() >= 2 && result.startsWith("\"") && result.endsWith("\"")) {
            result = result.substring(1, result.length() - 1);
        }
        if (result.equals("~") || result.startsWith("~/") || result.startsWith("~\\")) {
            result = System.getProperty("user.home") + result.substring(1);
        }
        return result;
    }

    @Override
    public boolean askYesNo(String message, boolean defaultValue) throws UserCanceledException {
        return askBoolean(message, defaultValue ? "[Y/n]" : "[y/N]", "y", "n", defaultValue);
    }

    public boolean askYesNo(String message) throws UserCanceledException {
        return askBoolean(message, "[y/n]", "y", "n", null);
    }

    @Override
    public boolean askOkCancel(String message) throws UserCanceledException {
        return askOkCancel(message, true);
    }

    @Override
    public boolean askOkCancel(String message, boolean defaultValue) throws UserCanceledException {
        return askBoolean(message, defaultValue ? "[O]k/[c]ancel" : "[o]k/[C]ancel", "o", "c", defaultValue);
    }

    private boolean askBoolean(String message, String hint, String yes, String no, Boolean defaultValue) throws UserCanceledException {
        while (true) {
            String answer = readLine(message + " " + hint + " ").trim().toLowerCase(Locale.ROOT);
            if (answer.isEmpty() && defaultValue != null) {
                return defaultValue;
            }
            if (answer.startsWith(yes)) {
                return true;
            }
            if (answer.startsWith(no)) {
                return false;
            }
        }
    }

    @Override
    public void waitForEnter() throws UserCanceledException {
        readLine("Press Enter to continue ");
    }

    @Override
    public void more(String text) throws UserCanceledException {
        String[] lines = (isInitWrapping() ? wrap(text, getHorizontalSize()) : text).split("\n", -1);
        int pageSize = Math.max(1, getVerticalSize() - 2);
        for (int i = 0; i < lines.length; i++) {
            write(lines[i], true);
            if ((i + 1) % pageSize == 0 && i + 1 < lines.length) {
                String answer = readLine("-- more: press Enter to continue, q to skip -- ").trim();
                if (answer.equalsIgnoreCase("q")) {
                    return;
                }
            }
        }
    }

    public int askOption(String message, String[] descriptions, String[] keys) throws UserCanceledException {
        return askOption(message, descriptions, keys, -1, false, true);
    }

    @Override
    public int askOption(String message, String[] descriptions, String[] keys, int defaultValue) throws UserCanceledException {
        return askOption(message, descriptions, keys, defaultValue, false, true);
    }

    @Override
    public int askOption(String message, String[] descriptions, String[] keys, int defaultValue,
                         boolean allowNoSelection, boolean oneLinePerOption) throws UserCanceledException {
        return askOption(message, descriptions, keys, null, defaultValue, allowNoSelection, oneLinePerOption);
    }

    public int askOption(String message, String[] descriptions, String[] keys, String[] helpTexts, int defaultValue,
                         boolean allowNoSelection, boolean oneLinePerOption) throws UserCanceledException {
        if (message != null && !message.isEmpty()) {
            println(message);
        }
        StringBuilder sameLine = new StringBuilder();
        for (int i = 0; i < descriptions.length; i++) {
            String entry = "[" + optionKey(keys, i) + "] " + descriptions[i] + (i == defaultValue ? " (default)" : "");
            if (oneLinePerOption) {
                println(entry);
                if (helpTexts != null && i < helpTexts.length && helpTexts[i] != null) {
                    println("    " + helpTexts[i]);
                }
            } else {
                sameLine.append(i > 0 ? ", " : "").append(entry);
            }
        }
        if (!oneLinePerOption) {
            println(sameLine);
        }
        while (true) {
            String answer = readLine("> ").trim();
            if (answer.isEmpty()) {
                if (defaultValue >= 0 && defaultValue < descriptions.length) {
                    return defaultValue;
                }
                if (allowNoSelection) {
                    return -1;
                }
                continue;
            }
            int index = findOption(answer, keys, descriptions.length);
            if (index >= 0) {
                return index;
            }
        }
    }

    public int[] askMultipleSelection(String message, String[] descriptions, String[] keys, int[] defaultValues,
                                      boolean oneLinePerOption) throws UserCanceledException {
        Set<Integer> selected = new LinkedHashSet<>();
        if (defaultValues != null) {
            for (int value : defaultValues) {
                selected.add(value);
            }
        }
        if (message != null && !message.isEmpty()) {
            println(message);
        }
        while (true) {
            StringBuilder sameLine = new StringBuilder();
            for (int i = 0; i < descriptions.length; i++) {
                String entry = (selected.contains(i) ? "[x] " : "[ ] ") + optionKey(keys, i) + ": " + descriptions[i];
                if (oneLinePerOption) {
                    println(entry);
                } else {
                    sameLine.append(i > 0 ? ", " : "").append(entry);
                }
            }
            if (!oneLinePerOption) {
                println(sameLine);
            }
            String answer = readLine("Toggle entries (comma-separated), Enter when done: ").trim();
            if (answer.isEmpty()) {
                break;
            }
            for (String part : answer.split("[,\\s]+")) {
                int index = findOption(part, keys, descriptions.length);
                if (index >= 0 && !selected.remove(index)) {
                    selected.add(index);
                }
            }
        }
        List<Integer> sorted = new ArrayList<>(selected);
        sorted.sort(null);
        return sorted.stream().mapToInt(Integer::intValue).toArray();
    }

    private static String optionKey(String[] keys, int index) {
        return keys != null && index < keys.length && keys[index] != null ? keys[index] : String.valueOf(index + 1);
    }

    private static int findOption(String answer, String[] keys, int count) {
        if (keys != null) {
            for (int i = 0; i < keys.length && i < count; i++) {
                if (keys[i] != null && keys[i].equalsIgnoreCase(answer)) {
                    return i;
                }
            }
        }
        try {
            int number = Integer.parseInt(answer);
            if (number >= 1 && number <= count) {
                return number - 1;
            }
        } catch (NumberFormatException e) {
            // not a number
        }
        return -1;
    }
}
