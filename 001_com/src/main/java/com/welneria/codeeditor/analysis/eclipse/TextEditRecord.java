package com.welneria.codeeditor.analysis.eclipse;

import com.welneria.codeeditor.completion.ScriptTemplate;

/**
 * One replacement of the generated code, from start (inclusive) to end (exclusive), mapped to the
 * script's source through the template.
 */
public class TextEditRecord implements SourceEdit {
    private final int start;
    private final int end;
    private final String text;
    private final ScriptTemplate template;

    public TextEditRecord(int start, int end, String text, ScriptTemplate template) {
        this.start = start;
        this.end = end;
        this.text = text == null ? "" : text;
        this.template = template;
    }

    @Override
    public int getFullSourceOffset() {
        return start;
    }

    @Override
    public int getFullSourceLength() {
        return end - start;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public int getOffset() {
        return template.toSourceOffset(start, false);
    }

    @Override
    public int getLength() {
        return end - start;
    }

    @Override
    public String getReplacement() {
        return text;
    }

    @Override
    public String toString() {
        return "TextEditRecord[" + start + ", " + end + ", \"" + text + "\"]";
    }
}
