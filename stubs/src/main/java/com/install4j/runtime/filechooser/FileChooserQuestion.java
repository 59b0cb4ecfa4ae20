// Stand-in for the installer runtime's com.install4j.runtime.filechooser.FileChooserQuestion (not the real product): only the members this project calls.
package com.install4j.runtime.filechooser;

/**
 * A yes/no question shown as a check box in a file chooser; after the chooser closes it holds the
 * user's answer.
 */
public class FileChooserQuestion {
    private final String text;
    private volatile boolean selected;

    public FileChooserQuestion(String text, boolean selected) {
        this.text = text;
        this.selected = selected;
    }

    String getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
