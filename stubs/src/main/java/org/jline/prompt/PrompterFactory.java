// Stand-in for JLine's org.jline.prompt API (its module is not served): only what the project calls, run by the served JLine console UI.
package org.jline.prompt;

import org.jline.terminal.Terminal;

public final class PrompterFactory {
    private PrompterFactory() {
    }

    public static Prompter create(Terminal terminal) {
        return new Prompter(terminal);
    }
}
