// Stand-in for JLine's org.jline.prompt API (its module is not served): only what the project calls, run by the served JLine console UI.
package org.jline.prompt;

import org.jline.consoleui.elements.PromptableElementIF;
import org.jline.consoleui.prompt.ConsolePrompt;
import org.jline.consoleui.prompt.PromptResultItemIF;
import org.jline.terminal.Terminal;
import org.jline.utils.AttributedString;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Prompter {
    private final Terminal terminal;

    Prompter(Terminal terminal) {
        this.terminal = terminal;
    }

    public PromptBuilder newBuilder() {
        return new PromptBuilder();
    }

    public Map<String, ? extends PromptResult<?>> prompt(List<AttributedString> header, List<PromptableElementIF> prompts) throws IOException {
        Map<String, PromptResultItemIF> answers = new ConsolePrompt(terminal).prompt(header, prompts);
        Map<String, PromptResult<?>> results = new LinkedHashMap<>();
        for (Map.Entry<String, PromptResultItemIF> entry : answers.entrySet()) {
            PromptResultItemIF answer = entry.getValue();
            if (answer instanceof org.jline.consoleui.prompt.ListResult list) {
                results.put(entry.getKey(), new ListResult(list.getSelectedId()));
            } else if (answer instanceof org.jline.consoleui.prompt.CheckboxResult checkbox) {
                results.put(entry.getKey(), new CheckboxResult(checkbox.getSelectedIds()));
            }
        }
        return results;
    }
}
