// Stand-in for JLine's org.jline.prompt API (its module is not served): only what the project calls, run by the served JLine console UI.
package org.jline.prompt;

public abstract class PromptResult<T> {
    public abstract T getResult();
}
