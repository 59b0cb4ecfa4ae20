// Stand-in for JLine's org.jline.prompt API (its module is not served): only what the project calls, run by the served JLine console UI.
package org.jline.prompt;

import java.util.Set;

public class CheckboxResult extends PromptResult<Set<String>> {
    private final Set<String> selectedIds;

    CheckboxResult(Set<String> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public Set<String> getSelectedIds() {
        return selectedIds;
    }

    @Override
    public Set<String> getResult() {
        return selectedIds;
    }
}
