// Stand-in for JLine's org.jline.prompt API (its module is not served): only what the project calls, run by the served JLine console UI.
package org.jline.prompt;

import org.jline.consoleui.elements.PromptableElementIF;

import java.util.List;

public class PromptBuilder {
    private final org.jline.consoleui.prompt.builder.PromptBuilder delegate = new org.jline.consoleui.prompt.builder.PromptBuilder();

    public ListBuilder createListPrompt() {
        return new ListBuilder(this, delegate.createListPrompt());
    }

    public CheckboxBuilder createCheckboxPrompt() {
        return new CheckboxBuilder(this, delegate.createCheckboxPrompt());
    }

    public List<PromptableElementIF> build() {
        return delegate.build();
    }
}
