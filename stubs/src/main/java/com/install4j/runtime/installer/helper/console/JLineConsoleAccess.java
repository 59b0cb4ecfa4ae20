// Stand-in for the installer runtime's com.install4j.runtime.installer.helper.console.JLineConsoleAccess (not the real product): only the members this project calls.
// It needs the JLine library (org.jline:jline) on the class path.
package com.install4j.runtime.installer.helper.console;

import com.install4j.api.context.UserCanceledException;
import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The system terminal and a line reader on it.
 */
public class JLineConsoleAccess {

    private final Terminal terminal;
    private final LineReader lineReader;

    public JLineConsoleAccess() throws IOException {
        terminal = TerminalBuilder.builder().system(true).build();
        lineReader = createLineReaderBuilder().terminal(terminal).build();
    }

    public static LineReaderBuilder createLineReaderBuilder() {
        return LineReaderBuilder.builder();
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public LineReader getLineReader() {
        return lineReader;
    }

    PrintWriter writer() {
        return terminal.writer();
    }

    String readPassword(String prompt) throws UserCanceledException {
        try {
            return lineReader.readLine(prompt, '*');
        } catch (UserInterruptException | EndOfFileException e) {
            throw new UserCanceledException();
        }
    }

    String readLine(String prompt) throws UserCanceledException {
        try {
            return lineReader.readLine(prompt);
        } catch (UserInterruptException | EndOfFileException e) {
            throw new UserCanceledException();
        }
    }
}
