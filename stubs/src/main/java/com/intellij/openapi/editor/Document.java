// Stand-in for the IDE's text document, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.editor;

import java.util.ArrayList;
import java.util.List;

public class Document {
    private final String text;
    private final List<Integer> lineStarts = new ArrayList<>();

    public Document(String text) {
        this.text = text;
        lineStarts.add(0);
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lineStarts.add(i + 1);
            }
        }
    }

    public String getText() {
        return text;
    }

    public int getLineCount() {
        return lineStarts.size();
    }

    /** The offset at which the 0-based line starts. */
    public int getLineStartOffset(int line) {
        return lineStarts.get(line);
    }

    /** The 0-based line of the offset. */
    public int getLineNumber(int offset) {
        int line = 0;
        while (line + 1 < lineStarts.size() && lineStarts.get(line + 1) <= offset) {
            line++;
        }
        return line;
    }
}
