package com.welneria.codeeditor.view;

import org.junit.jupiter.api.Test;

import java.awt.FontMetrics;

import static org.junit.jupiter.api.Assertions.*;

class SourceEditorTest
{
    @Test
    void offsetsMapToTheWidthOfTheTextBeforeThem()
    {
        SourceEditor editor = new SourceEditor();
        editor.setText("int a = 1;\n    foo(a);\n");
        FontMetrics metrics = editor.getPainter().getFontMetrics();

        assertEquals(3, editor.getLineCount());
        for (int line = 0; line < 2; line++) {
            String text = editor.getLineText(line);
            int start = editor.getLineStartOffset(line);
            for (int column = 0; column < text.length(); column++) {
                int expected = metrics.stringWidth(text.substring(0, column));
                assertEquals(expected, editor._offsetToX(start + column), "line " + line + ", column " + column);
            }
        }
    }
}
