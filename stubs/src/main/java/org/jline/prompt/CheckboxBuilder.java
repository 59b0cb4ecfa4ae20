// Stand-in for JLine's org.jline.prompt API (its module is not served): only what the project calls, run by the served JLine console UI.
package org.jline.prompt;

import org.jline.consoleui.prompt.builder.CheckboxItemBuilder;
import org.jline.consoleui.prompt.builder.CheckboxPromptBuilder;

import java.util.function.Function;

public class CheckboxBuilder {
    private final PromptBuilder owner;
    private final CheckboxPromptBuilder delegate;

    CheckboxBuilder(PromptBuilder owner, CheckboxPromptBuilder delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    public CheckboxBuilder name(String name) {
        delegate.name(name);
        return this;
    }

    public CheckboxBuilder message(String message) {
        delegate.message(message);
        return this;
    }

    /** The console UI echoes the answer itself; the transformer is not applied to it. */
    public CheckboxBuilder transformer(Function<String, String> transformer) {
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
        private final CheckboxItemBuilder item;

        Item(CheckboxItemBuilder item) {
            this.item = item;
        }

        public Item text(String text) {
            item.text(text);
            return this;
        }

        public Item checked(boolean checked) {
            item.checked(checked);
            return this;
        }

        public CheckboxBuilder add() {
            item.add();
            return CheckboxBuilder.this;
        }
    }
}
