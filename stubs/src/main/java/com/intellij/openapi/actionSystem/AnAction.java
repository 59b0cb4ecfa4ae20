// Stand-in for the IDE's action system, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class AnAction {
    public static final AnAction[] EMPTY_ARRAY = new AnAction[0];

    private final Presentation templatePresentation = new Presentation();

    public AnAction() {
    }

    public AnAction(String text) {
        this(text, null, null);
    }

    public AnAction(String text, String description, Icon icon) {
        templatePresentation.setText(text);
        templatePresentation.setDescription(description);
        templatePresentation.setIcon(icon);
    }

    public final Presentation getTemplatePresentation() {
        return templatePresentation;
    }

    public void update(AnActionEvent e) {
    }

    public abstract void actionPerformed(AnActionEvent e);

    /** Whether a toolbar shows the text of the action beside its icon. */
    public boolean displayTextInToolbar() {
        return false;
    }

    /** The host dispatches the key stroke on the component to this action; the stand-in keeps no key map. */
    public void registerCustomShortcutSet(int keyCode, int modifiers, JComponent component) {
    }
}
