/*
 * Read-only monospaced text area for source text that also owns a separate line-number area, which
 * it installs as the row header of the scroll pane around it. setSourceLines replaces both
 * documents in one pass and clearContent empties both, so the two stay line-for-line in step.
 */
package com.zendeno.frontend.browser;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class SourceTextArea extends JTextArea {

  private LineNumberArea lineNumberArea;

  public SourceTextArea() {
    // initLineNumbers must run first, because initFonts copies the font to lineNumberArea.
    initLineNumbers();
    initFonts();
  }

  public void initLineNumbers() {
    lineNumberArea = new LineNumberArea();
    lineNumberArea.setEditable(false);
    // A disabled area paints its text in the disabled text colour, which is how the numbers get
    // their dark red.
    lineNumberArea.setEnabled(false);
    lineNumberArea.setDisabledTextColor(new Color(128, 0, 0));
    lineNumberArea.setLineWrap(false);
  }

  public void initFonts() {
    setEditable(false);
    setLineWrap(false);
    setFont(new Font("Monospaced", Font.PLAIN, getFont().getSize()));
    lineNumberArea.setFont(getFont());
  }

  public void setSourceLines(String[] lines) {
    int textCount = lines.length;
    int maxDigits = String.valueOf(textCount).length();
    StringBuffer textBuffer = new StringBuffer();
    StringBuffer lineNumberBuffer = new StringBuffer();
    for (int i = 0; i < textCount; i++) {
      textBuffer.append(lines[i]).append('\n');
      String lineNumber = String.valueOf(i + 1);
      for (int j = lineNumber.length(); j < maxDigits; j++)
        lineNumberBuffer.append(' ');
      lineNumberBuffer.append(lineNumber).append('\n');
    }

    PlainDocument lineNumberDocument = new PlainDocument() ;
    PlainDocument sourceDocument = new PlainDocument() ;

    try {
      sourceDocument.insertString(0, textBuffer.toString(), null) ;
      lineNumberDocument.insertString(0, lineNumberBuffer.toString(), null) ;
    } catch (BadLocationException e) {}

    setDocument(sourceDocument) ;
    lineNumberArea.setDocument(lineNumberDocument) ;
    lineNumberArea.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 8));
    // The row header is set only if the area already sits inside a JScrollPane at this call;
    // otherwise the numbers are not shown.
    JScrollPane scrollPane = (JScrollPane)SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
    if (scrollPane != null)
        scrollPane.setRowHeaderView(lineNumberArea);
  }

  public void clearContent() {
    Document sourceDocument = getDocument();
    Document lineNumberDocument = lineNumberArea.getDocument();
    try {
      sourceDocument.remove(0, sourceDocument.getLength());
      lineNumberDocument.remove(0, lineNumberDocument.getLength());
    } catch (BadLocationException e) {}
  }

  private class LineNumberArea extends JTextArea {
    /**
     * Drops every mouse-motion event, so no motion listener on the number column is ever notified.
     */
    protected void processMouseMotionEvent(MouseEvent e) {}
  }
}
