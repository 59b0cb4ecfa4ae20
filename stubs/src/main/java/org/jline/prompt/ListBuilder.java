// Stand-in for JLine's org.jline.prompt API (its module is not served): only what the project calls, run by the served JLine console UI.
package org.jline.prompt;

import org.jline.consoleui.prompt.builder.ListItemBuilder;
import org.jline.consoleui.prompt.builder.ListPromptBuilder;

import java.util.function.Function;

public class ListBuilder {
    private final PromptBuilder owner;
    private final ListPromptBuilder delegate;

    ListBuilder(PromptBuilder owner, ListPromptBuilder delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    public ListBuilder name(String name) {
        delegate.name(name);
        return this;
    }

    public ListBuilder message(String message) {
        delegate.message(message);
        return this;
    }

    /** The console UI echoes the answer itself; the transformer is not applied to it. */
    public ListBuilder transformer(Function<String, String> transformer) {
        return this;
    }

    public Item newItem(String id) {
        return new Item(delegate.newItem(id));
    }

    public PromptBuilder addPrompt() {
        delegate.addPrompt();
        return owner;
    }

    public class Item {
        private final ListItemBuilder item;

        Item(ListItemBuilder item) {
            this.item = item;
        }

        public Item text(String text) {
            item.text(text);
            return this;
        }

        public ListBuilder add() {
            item.add();
            return ListBuilder.this;
        }
    }
}
