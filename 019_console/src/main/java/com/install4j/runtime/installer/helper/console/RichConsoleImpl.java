/*
 * Renders installer console output through a JLine terminal, with colored messages, an in-place
 * progress bar and an animated spinner, and asks questions with JLine list, checkbox and
 * line-reader prompts. Three fields track what is on the progress line: lastPercent, which is zero
 * or more while a bar is drawn, spinnerThread while a spinner runs, and currentStatusMessage, the
 * label both of them show. Output and prompt methods first call clearProgress, so normal text
 * never lands on the progress line. When a JLine prompt throws, an interrupt becomes
 * UserCanceledException and any other exception falls back to the inherited plain implementation.
 */
package com.install4j.runtime.installer.helper.console;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.MessageStatus;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jline.builtins.Completers;
import org.jline.prompt.CheckboxBuilder;
import org.jline.prompt.CheckboxResult;
import org.jline.prompt.ListBuilder;
import org.jline.prompt.ListResult;
import org.jline.prompt.PromptBuilder;
import org.jline.prompt.PromptResult;
import org.jline.prompt.Prompter;
import org.jline.prompt.PrompterFactory;
import org.jline.reader.Completer;
import org.jline.reader.EndOfFileException;
import org.jline.reader.UserInterruptException;
import org.jline.terminal.Terminal;
import org.jline.utils.AttributedString;
import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;
import org.jline.utils.InfoCmp;

public class RichConsoleImpl extends ConsoleImpl {
    public static final String PROPERTY_PLAIN_CONSOLE = "install4j.plainConsole";

    /**
     * The spinner thread cycles through these frames, one every 80 ms, taking the frame counter
     * modulo the array length.
     */
    private static final String[] SPINNER_FRAMES = {"⠋", "⠙", "⠹", "⠸", "⠼", "⠴", "⠦", "⠧", "⠇", "⠏"};

    private final JLineConsoleAccess jlineAccess;
    /**
     * Non-null only while a spinner thread is running; startSpinner sets it and stopSpinner clears
     * it.
     */
    private volatile Thread spinnerThread;
    /**
     * Volatile because the spinner thread reads it on every frame, so a new message shows up
     * without restarting the animation.
     */
    private volatile String currentStatusMessage;
    /**
     * Holds -1 when no bar is recorded on screen, otherwise the last percent drawn; the spinner
     * thread never touches it.
     */
    private int lastPercent = -1;

    public RichConsoleImpl() throws Exception {
        this(new JLineConsoleAccess());
    }

    @Override
    protected boolean isInitWrapping() {
        return false;
    }

    private RichConsoleImpl(JLineConsoleAccess jlineAccess) {
        super(jlineAccess);
        this.jlineAccess = jlineAccess;
    }

    public boolean isDumbTerminal() {
        // Counts as dumb only for JLine's dumb types, and not when TERMINAL_EMULATOR names
        // JediTerm, even if it reports a dumb type.
        String type = jlineAccess.getTerminal().getType();
        if (!"dumb".equals(type) && !"dumb-color".equals(type)) {
            return false;
        }
        return !"JetBrains-JediTerm".equals(System.getenv("TERMINAL_EMULATOR"));
    }

    @Override
    protected int getHorizontalSize() {
        // Leaves a five-column margin with a floor of 40: an 80-column terminal gives 75, and a
        // width of 0 still gives 40.
        return Math.max(40, jlineAccess.getTerminal().getWidth() - 5);
    }

    @Override
    protected int getVerticalSize() {
        // Guards against an unknown height of 0 by never going below 10 rows.
        return Math.max(10, jlineAccess.getTerminal().getHeight());
    }

    @Override
    public void showFailure(final String message) {
        // Erases any bar or spinner first so the red message starts on a clean line.
        clearProgress();
        Terminal terminal = jlineAccess.getTerminal();
        new AttributedString("ERROR: " + message, AttributedStyle.DEFAULT.foreground(AttributedStyle.RED).bold()).println(terminal);
        terminal.flush();
    }

    @Override
    public void println(final Object val, MessageStatus status) {
        clearProgress();
        Terminal terminal = jlineAccess.getTerminal();
        AttributedStyle style;
        switch (status) {
            case SUCCESS:
                style = AttributedStyle.DEFAULT.foreground(AttributedStyle.GREEN).bold();
                break;
            case ERROR:
                style = AttributedStyle.DEFAULT.foreground(AttributedStyle.RED).bold();
                break;
            default:
                style = AttributedStyle.DEFAULT;
                break;
        }
        // A null value prints as the text "null"; statuses other than SUCCESS and ERROR use the
        // default style.
        new AttributedString(val == null ? "null" : val.toString(), style).println(terminal);
        terminal.flush();
    }

    @Override
    public void setStatusMessage(String message) {
        // Blank text and a repeat of the current label are ignored, so repeated calls with the
        // same message cause no redraw.
        if (message == null || message.trim().isEmpty() || message.equals(currentStatusMessage)) {
            return;
        }
        currentStatusMessage = message;
        if (spinnerThread != null) {
            // Spinner animation redraws with the new message on its next frame.
            return;
        }
        // With a bar on screen, the bar is redrawn at its last percent with the new label;
        // otherwise a spinner shows the message until a percentage arrives.
        if (lastPercent >= 0) {
            int p = lastPercent;
            lastPercent = -1;
            printProgressBar(p);
        } else {
            startSpinner();
        }
    }

    private void hideProgressBar() {
        // Only a recorded bar is erased; the cursor hidden by printProgressBar is made visible
        // again.
        if (lastPercent >= 0) {
            puts(InfoCmp.Capability.carriage_return, "\r");
            puts(InfoCmp.Capability.clr_eol, "\u001b[K");
            puts(InfoCmp.Capability.cursor_normal, "\u001b[?25h");
            jlineAccess.getTerminal().flush();
            lastPercent = -1;
        }
    }

    @Override
    public void print(final Object val) {
        clearProgress();
        super.print(val);
    }

    @Override
    public void println(final Object val) {
        clearProgress();
        super.println(val);
    }

    @Override
    public void more(String text) throws UserCanceledException {
        clearProgress();
        super.more(text);
    }

    @Override
    public void setPercentCompleted(int value) {
        // A repeated value returns at once, which avoids flicker and leaves any running spinner
        // alone.
        if (value == lastPercent) {
            return;
        }
        lastPercent = value;
        // The spinner must stop first or its thread would draw over the bar; stopSpinner waits up
        // to 500 ms for it to erase its line.
        stopSpinner();
        printProgressBar(value);
    }

    @Override
    public void setSecondaryPercentCompleted(int value) {
        // Secondary progress is drawn on the same single bar and replaces the primary value.
        setPercentCompleted(value);
    }

    private void printProgressBar(int percent) {
        Terminal terminal = jlineAccess.getTerminal();
        // Bar width is terminal width minus 40, clamped to 10 through 30: width 80 gives 30, width
        // 60 gives 20, width 45 gives 10.
        int width = Math.min(30, Math.max(10, terminal.getWidth() - 40));
        // Rounds down: with width 30 and 45 percent, 13.5 becomes 13 filled cells and 17 empty
        // ones.
        int filled = (int) (width * percent / 100.0);
        int empty = width - filled;

        AttributedStringBuilder bar = new AttributedStringBuilder()
                .append("  [")
                .append("█".repeat(filled), AttributedStyle.DEFAULT.foreground(AttributedStyle.GREEN))
                .append("░".repeat(empty), AttributedStyle.DEFAULT.faint())
                .append("] ")
                .append(String.format("%3d%%", percent), AttributedStyle.DEFAULT.bold());
        String label = currentStatusMessage;
        if (label != null) {
            bar.append(' ').append(label);
        }

        // Carriage return puts the bar over the previous one; clr_eol after printing removes
        // leftovers from a longer earlier line.
        puts(InfoCmp.Capability.carriage_return, "\r");
        puts(InfoCmp.Capability.cursor_invisible, "\u001b[?25l");
        bar.print(terminal);
        puts(InfoCmp.Capability.clr_eol, "\u001b[K");
        terminal.flush();
    }

    @Override
    public void setIndeterminateProgress(boolean indeterminateProgress) {
        if (indeterminateProgress) {
            // An existing spinner is kept so its animation is not restarted from the first frame.
            if (spinnerThread == null) {
                startSpinner();
            }
        } else {
            clearProgress();
        }
    }

    private void startSpinner() {
        // Stopping any old spinner keeps a single thread drawing, and a recorded bar is erased
        // before the spinner takes over the line.
        stopSpinner();
        Terminal terminal = jlineAccess.getTerminal();
        if (lastPercent >= 0) {
            puts(InfoCmp.Capability.carriage_return, "\r");
            puts(InfoCmp.Capability.clr_eol, "\u001b[K");
            terminal.flush();
            lastPercent = -1;
        }

        // Redraws the frame and label every 80 ms until interrupted; an interrupt either clears
        // the loop flag or ends sleep with InterruptedException, and both paths erase the line and
        // restore the cursor.
        Thread thread = new Thread(() -> {
            puts(InfoCmp.Capability.cursor_invisible, "\u001b[?25l");
            terminal.flush();
            int frame = 0;
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    String label = currentStatusMessage;
                    AttributedStringBuilder line = new AttributedStringBuilder()
                            .append("  ")
                            .append(SPINNER_FRAMES[frame % SPINNER_FRAMES.length], AttributedStyle.DEFAULT.foreground(AttributedStyle.CYAN));
                    if (label != null) {
                        line.append(' ').append(label);
                    }
                    puts(InfoCmp.Capability.carriage_return, "\r");
                    line.print(terminal);
                    puts(InfoCmp.Capability.clr_eol, "\u001b[K");
                    terminal.flush();
                    frame++;
                    Thread.sleep(80);
                }
            } catch (InterruptedException ignored) {
            }
            puts(InfoCmp.Capability.carriage_return, "\r");
            puts(InfoCmp.Capability.clr_eol, "\u001b[K");
            puts(InfoCmp.Capability.cursor_normal, "\u001b[?25h");
            terminal.flush();
        }, "console-spinner");
        // Daemon, so a spinner left running cannot keep the JVM alive.
        thread.setDaemon(true);
        spinnerThread = thread;
        thread.start();
    }

    private void stopSpinner() {
        Thread thread = spinnerThread;
        if (thread != null) {
            thread.interrupt();
            try {
                // The wait is bounded at 500 ms, and the field is cleared even if the thread has
                // not finished by then.
                thread.join(500);
            } catch (InterruptedException ignored) {
            }
            spinnerThread = null;
        }
    }

    @Override
    public int askOption(String message, String[] descriptions, String[] keys, String[] helpTexts, int defaultValue, boolean allowNoSelection, boolean oneLinePerOption) throws UserCanceledException {
        clearProgress();
        try {
            Prompter prompter = createPrompter();
            PromptBuilder builder = prompter.newBuilder();
            // Item ids are the description indices as strings; the transformer turns the chosen id
            // back into its description for the echoed answer.
            ListBuilder listBuilder = builder.createListPrompt()
                    .name("option")
                    .message(message != null ? message : "")
                    .transformer(id -> descriptions[Integer.parseInt(id)]);
            for (int i = 0; i < descriptions.length; i++) {
                listBuilder.newItem(String.valueOf(i)).text(descriptions[i]).add();
            }
            listBuilder.addPrompt();
            // No header lines are shown above the prompt.
            Map<String, ? extends PromptResult<?>> result = prompter.prompt(Collections.emptyList(), builder.build());
            ListResult listResult = (ListResult) result.get("option");
            // The selected id is parsed back into the index of the chosen description.
            return Integer.parseInt(listResult.getSelectedId());
        } catch (UserInterruptException e) {
            throw new UserCanceledException();
        } catch (Exception e) {
            return super.askOption(message, descriptions, keys, helpTexts, defaultValue, allowNoSelection, oneLinePerOption);
        }
    }

    @Override
    public int[] askMultipleSelection(String message, String[] descriptions, String[] keys, int[] defaultValues, boolean oneLinePerOption) throws UserCanceledException {
        clearProgress();
        try {
            Set<Integer> defaults = new HashSet<>();
            if (defaultValues != null) {
                for (int v : defaultValues) {
                    defaults.add(v);
                }
            }
            Prompter prompter = createPrompter();
            PromptBuilder builder = prompter.newBuilder();
            CheckboxBuilder checkboxBuilder = builder.createCheckboxPrompt()
                    .name("selection")
                    .message(message != null ? message : "")
                    .transformer(idsStr -> {
                        // Map the displayed "[id, id, ...]" back to descriptions, order-preserving.
                        String stripped = idsStr.length() >= 2 ? idsStr.substring(1, idsStr.length() - 1) : idsStr;
                        if (stripped.isEmpty()) {
                            return "[]";
                        }
                        StringBuilder sb = new StringBuilder("[");
                        String[] parts = stripped.split(", ");
                        for (int partIndex = 0; partIndex < parts.length; partIndex++) {
                            if (partIndex > 0) {
                                sb.append(", ");
                            }
                            try {
                                sb.append(descriptions[Integer.parseInt(parts[partIndex])]);
                            } catch (Exception parseException) {
                                sb.append(parts[partIndex]);
                            }
                        }
                        sb.append("]");
                        return sb.toString();
                    });
            for (int i = 0; i < descriptions.length; i++) {
                // Items listed in defaultValues start checked; indices outside the description
                // range have no effect.
                checkboxBuilder.newItem(String.valueOf(i)).text(descriptions[i]).checked(defaults.contains(i)).add();
            }
            checkboxBuilder.addPrompt();
            Map<String, ? extends PromptResult<?>> result = prompter.prompt(Collections.emptyList(), builder.build());
            CheckboxResult checkboxResult = (CheckboxResult) result.get("selection");
            Set<String> selectedIds = checkboxResult.getSelectedIds();
            // Indices come back in the iteration order of the returned set.
            int[] selected = new int[selectedIds.size()];
            int idx = 0;
            for (String id : selectedIds) {
                selected[idx++] = Integer.parseInt(id);
            }
            return selected;
        } catch (UserInterruptException e) {
            throw new UserCanceledException();
        } catch (Exception e) {
            return super.askMultipleSelection(message, descriptions, keys, defaultValues, oneLinePerOption);
        }
    }

    @Override
    public String askString(String message, String defaultValue) throws UserCanceledException {
        return readPrompted(message, defaultValue, null);
    }

    @Override
    public String askPath(String message, String defaultValue) throws UserCanceledException {
        // Tab completes file names while typing; the answer then goes through the inherited
        // processPath.
        return processPath(readPrompted(message, defaultValue, new Completers.FileNameCompleter()));
    }

    private String readPrompted(String message, String defaultValue, Completer completer) throws UserCanceledException {
        clearProgress();
        try {
            AttributedStringBuilder asb = new AttributedStringBuilder()
                    .append("? ", AttributedStyle.DEFAULT.foreground(AttributedStyle.GREEN))
                    .append(message != null ? message : "", AttributedStyle.DEFAULT.bold());
            // The default appears faint in brackets, so message "Name" with default "admin" shows
            // as "? Name [admin] ".
            if (defaultValue != null) {
                asb.append(" [", AttributedStyle.DEFAULT.faint())
                        .append(defaultValue, AttributedStyle.DEFAULT.faint())
                        .append("]", AttributedStyle.DEFAULT.faint());
            }
            asb.append(" ");
            // Styles are rendered into escape sequences because readLine takes the prompt as a
            // plain string.
            String promptString = asb.toAnsi(jlineAccess.getTerminal());

            String answer;
            if (completer == null) {
                answer = jlineAccess.getLineReader().readLine(promptString);
            } else {
                // A dedicated reader with tab-completion.
                answer = JLineConsoleAccess.createLineReaderBuilder()
                        .terminal(jlineAccess.getTerminal())
                        .completer(completer)
                        .build()
                        .readLine(promptString);
            }
            // A blank or null answer yields the default when there is one; with no default, null
            // becomes "" and blank input is returned as typed.
            return ((answer == null || answer.trim().isEmpty()) && defaultValue != null) ? defaultValue : (answer == null ? "" : answer);
        } catch (UserInterruptException | EndOfFileException e) {
            throw new UserCanceledException();
        } catch (Exception e) {
            return super.askString(message, defaultValue);
        }
    }


    private Prompter createPrompter() {
        // A new Prompter is created for each question on the shared terminal.
        return PrompterFactory.create(jlineAccess.getTerminal());
    }

    private void puts(InfoCmp.Capability capability, String ansiFallback) {
        Terminal terminal = jlineAccess.getTerminal();
        // Uses the terminfo capability when the terminal has it, otherwise writes the given ANSI
        // sequence directly.
        if (!terminal.puts(capability)) {
            terminal.writer().print(ansiFallback);
        }
    }

    private void clearProgress() {
        // The spinner stops first because its thread erases its own line on exit; the label is
        // cleared last so the next status message is not rejected as a repeat.
        stopSpinner();
        hideProgressBar();
        currentStatusMessage = null;
    }
}
