/*
 * Source tab of the class viewer: a toolbar with copy and find actions above a SourceCodeEditor.
 * It shows the editor as content when a source location exists and the not-found message
 * otherwise. The lines come from the owning frame's getSourceLines, so the frame must read them
 * before calling showSource. scrollToLine takes 1-based lines from the tree panel and records the
 * 0-based first visible line in currentLine.
 */
package com.zendeno.frontend.classbrowser;

import com.zendeno.frontend.actions3.CopyAction;
import com.zendeno.frontend.actions3.FindAction;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JToolBar;

public class SessionPanel extends ContentCardPanel {

   private SourceCodeEditor sourceArea;
   private JPanel panel;
   private int currentLine;
   private JToolBar toolBar;
   private FindAction searchAction;
   private CopyAction navigationAction;

   public SessionPanel(ClassViewerFrame window) {
      super(window);
   }

   public int getCurrentLine() {
      return currentLine;
   }

   public SourceCodeEditor getSourceArea() {
      return sourceArea;
   }

   public void showSource(SourceLocation fileLocation) {
      currentLine = 0;
      if (fileLocation == null) {
         sourceArea.clearText();
         sourceArea.moveToDocumentStart(false);
         showMessage();
      } else {
         sourceArea.setLines(getOwner().getSourceLines());
         showContent();
      }
   }

   public void scrollToLine(int lineNumber) {
      if (lineNumber < 0 || lineNumber == Integer.MAX_VALUE) {
         return;
      }
      lineNumber = Math.max(0, lineNumber - 1);
      currentLine = lineNumber;
      sourceArea.setFirstLine(lineNumber);
   }

   @Override
   protected void createActions() {
      super.createActions();

      searchAction = new FindAction(this);
      navigationAction = new CopyAction(this);
   }

   /**
    * Uses the actions built in createActions, so those must already exist when this runs.
    */
   @Override
   protected void createComponents() {
      super.createComponents();

      sourceArea = new SourceCodeEditor();

      toolBar = new JToolBar();
      toolBar.setFloatable(false);
      toolBar.add(navigationAction.createButton(false));
      toolBar.add(searchAction.createButton(false));

      panel = new JPanel();
      panel.setLayout(new BorderLayout());
      panel.add(toolBar, BorderLayout.NORTH);
      panel.add(sourceArea, BorderLayout.CENTER);
   }

   @Override
   protected JPanel createContent() {
      return panel;
   }

   @Override
   protected String getMessage() {
      return "Source file could not be found in source path";
   }

}
