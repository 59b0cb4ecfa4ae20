/*
 * Selectable levels for reporting source problems in the editor. Each level has a localized label
 * shown through toString, a key returned by getKey, and a localized description with English
 * default text.
 */
package com.welneria.b.b.settings;

import com.welneria.framework.listener.Describable;
import com.welneria.framework.listener.NamedEnum;
import com.welneria.codeeditor.config.EditorConfigMessages;

public enum ProblemLevel implements Describable, NamedEnum {

    /**
     * NONE has no description, so describe() returns null for it.
     */
    NONE(EditorConfigMessages.getString("problems.level.none"), "none", null),
    ERRORS(EditorConfigMessages.getString("problems.level.errors"), "errors", EditorConfigMessages.getText("problems.level.errors", "Only problems that prevent code compilation are displayed. Errors show as red underlines in the editor and red stripes in the right gutter.")),
    ALL(EditorConfigMessages.getString("problems.level.all"), "all", EditorConfigMessages.getText("problems.level.all", "In addition to errors, warnings are displayed. Warnings cover all kinds of suspicious conditions that could be sources of bugs such as an unused local variable. Warnings are displayed as yellow backgrounds in the editor and yellow stripes in the right gutter."))
    ;

    private final String label;
    private final String id;
    private final String description;

    ProblemLevel(String label, String id, String description) {
        this.label = label;
        this.id = id;
        this.description = description;
    }
    @Override
    public String describe() {
        return description;
    }
    @Override
    public String getKey() {
        return id;
    }
    /**
     * Lists all constants in declaration order NONE, ERRORS, ALL; getValues returns the same array
     * for generic enum choosers.
     */
    public ProblemLevel[] getLevels() {
        return ProblemLevel.values();
    }
    /**
     * Returns the localized label, so any code that displays the constant as text shows the label
     * rather than the constant name.
     */
    @Override
    public String toString() {
        return label;
    }
    @Override
    public Enum[] getValues() {
        return getLevels();
    }
}
