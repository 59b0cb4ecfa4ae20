// Stand-in for JLine's org.jline.prompt API (its module is not served): only what the project calls, run by the served JLine console UI.
package org.jline.prompt;

public class ListResult extends PromptResult<String> {
    private final String selectedId;

    ListResult(String selectedId) {
        this.selectedId = selectedId;
    }

    public String getSelectedId() {
        return selectedId;
    }

    @Override
    public String getResult() {
        return selectedId;
    }
}
