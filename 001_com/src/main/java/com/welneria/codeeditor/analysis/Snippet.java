package com.welneria.codeeditor.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * A code snippet offered at the start of a statement: the words that trigger it, the text it
 * inserts ("$${0}" marks the caret position) and a description for the completion list.
 */
public class Snippet {

    private final List<String> triggers;
    private final String completion;
    private final String description;

    public Snippet(List<String> triggers, String completion, String description) {
        this.triggers = List.copyOf(triggers);
        this.completion = completion;
        this.description = description;
    }

    /**
     * Returns the triggers that start with the typed token. On an explicit template completion an
     * empty token matches every trigger; otherwise something must have been typed.
     */
    public List<String> getMatches(String token, boolean templateCompletion) {
        List<String> matches = new ArrayList<>();
        if (token.isEmpty() && !templateCompletion) {
            return matches;
        }
        for (String trigger : triggers) {
            if (trigger.startsWith(token)) {
                matches.add(trigger);
            }
        }
        return matches;
    }

    public String getCompletion() {
        return completion;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return triggers + " -> " + completion;
    }
}
