/*
 * Shows the current class's source text beside a combo box of its methods that have a Code
 * attribute, and scrolls the source to the chosen method. showMethod is the entry point: it
 * rebuilds the combo model, loads the source lines into the SourceTextArea and selects the entry
 * matching the given name and descriptor. That selection fires itemStateChanged, which calls
 * selectMethod. selectMethod points the bytecode tree panel at the same method and locates the
 * method's line from its LineNumberTable. scrollToLine then moves the view and records
 * currentLine. Without a class path entry the panel clears itself and shows the missing-source
 * message card instead.
 */
package com.zendeno.frontend.browser;

import com.zendeno.api.platform.util.SignatureParser;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;
import org.gjt.jclasslib.structures.attributes.CodeAttribute;
import org.gjt.jclasslib.structures.attributes.LineNumberTableAttribute;
import org.gjt.jclasslib.structures.attributes.LineNumberTableEntry;

public class MethodSourcePanel extends CardPanel
    implements ItemListener {

  /**
   * Fields set in initComponents must stay without initializers: CardPanel's constructor calls
   * initComponents before this subclass's field initializers run, so an initializer such as "=
   * null" would overwrite the created component.
   */
  private SourceTextArea sourceArea;
  private JScrollPane scrollPane;
  private JComboBox methodCombo;

  private JPanel panel;

  /**
   * Zero-based index of the line last scrolled to by scrollToLine; showMethod resets it to 0.
   */
  private int currentLine;

  public MethodSourcePanel(ClassViewer context) {
    super(context);
  }

  public int getCurrentLine() {
    return currentLine;
  }

  public void showMethod(String name, String descriptor) {
    currentLine = 0;
    if (getContext().getClassPathEntry() == null) {
      sourceArea.clearContent();
      methodCombo.removeAllItems();
      scrollPane.getViewport().setViewPosition(new Point(0, 0));
      showMessage();
    } else {
      methodCombo.requestFocus();
      populateMethodList();
      // The source text has to be loaded before the selection below. In synchronous mode that
      // selection at once runs selectMethod and scrollToLine, which read line offsets from
      // sourceArea.
      sourceArea.setSourceLines(getContext().getSourceLines());
      selectMatchingEntry(name, descriptor);
      showContent();
    }
  }

  public void itemStateChanged(ItemEvent e) {
    if (e.getStateChange() == ItemEvent.SELECTED) {
      Object methodEntry = methodCombo.getSelectedItem();
      // The blank placeholder at index 0 is a String, so selecting it stops here before the
      // MethodEntry cast.
      if ((methodEntry == null) || (!(methodEntry instanceof MethodEntry)))
        return;
      selectMethod(MethodEntry.getMethodInfo((MethodEntry) methodEntry));
    }
  }

  protected void initComponents() {
    super.initComponents();
    sourceArea = new SourceTextArea();
    scrollPane = new JScrollPane(sourceArea);
    methodCombo = new JComboBox();

    panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.add(createMethodPanel(), BorderLayout.NORTH);
    panel.add(scrollPane, BorderLayout.CENTER);
  }

  protected void addListeners() {
    super.addListeners();
    methodCombo.addItemListener(this);
  }

  protected JPanel getContentPanel() {
    return panel;
  }

  protected String getMissingMessage() {
    return "Source file could not be found in source path";
  }

  private JPanel createMethodPanel() {
    JPanel methodPanel = new JPanel(new BorderLayout());
    methodPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    methodPanel.add(new JLabel("Methods: "), BorderLayout.WEST);
    methodPanel.add(methodCombo, BorderLayout.CENTER);
    return methodPanel;
  }

  private void populateMethodList() {
    ClassFile classFile = getContext().getClassFile();
    if (classFile == null) {
      methodCombo.removeAllItems();
      return;
    }

    DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
    // The empty first element becomes the model's initial selection, so no method is chosen until
    // one is picked; later lookups must skip index 0.
    comboModel.addElement("");

    MethodInfo methods[] = classFile.getMethods();

    ArrayList methodList = new ArrayList(methods.length);
    for (int i = 0, n = methods.length; i < n; i++) {
      // Methods without a Code attribute, such as abstract and native ones, have no line table to
      // navigate by and are left out.
      if (methods[i].findAttribute(CodeAttribute.class) != null)
        methodList.add(new MethodEntry(methods[i]));
    }
    // Entries sort by their display text, so overloads of one name sit together.
    Collections.sort(methodList);
    for (Iterator it = methodList.iterator(); it.hasNext(); )
      comboModel.addElement((MethodEntry)it.next());

    methodCombo.setModel(comboModel);
  }

  /**
   * Combo item pairing a MethodInfo with its name, descriptor and list label; the static accessors
   * let the outer class read those fields.
   */
  private static class MethodEntry implements Comparable {

    private MethodInfo methodInfo;
    private String displayName;
    private String name;
    private String descriptor;

    private MethodEntry(MethodInfo methodInfo) {
      this.methodInfo = methodInfo;
      try {
        name = methodInfo.getName();
        descriptor = methodInfo.getDescriptor();
        displayName = name + SignatureParser.getVerboseArguments(descriptor);
      } catch (InvalidByteCodeException e) {
        // If the name or descriptor cannot be read, all three strings become "invalid method" so
        // the entry still displays and sorts.
        displayName = descriptor = name = "invalid method";
      }
    }

    public String toString() {
      return displayName;
    }

    public int compareDisplayName(MethodEntry entry) {
      return displayName.compareTo(entry.displayName);
    }

    public int compareTo(Object entry) {
      return compareDisplayName((MethodEntry) entry);
    }

    static MethodInfo getMethodInfo(MethodEntry entry) {
      return entry.methodInfo;
    }

    static String getName(MethodEntry entry) {
      return entry.name;
    }

    static String getDescriptor(MethodEntry entry) {
      return entry.descriptor;
    }
  }


  private void selectMethod(MethodInfo methodInfo) {
    try {
      getContext().getBytecodePanel().showMethodInTree(methodInfo.getName(), methodInfo.getDescriptor());
    } catch (InvalidByteCodeException e) {
      e.printStackTrace();
    }

    String name = "";
    try {
      name = methodInfo.getName();
    } catch (InvalidByteCodeException e) {
      e.printStackTrace();
    }
    String displayName = getMethodDisplayName(methodInfo);

    if (displayName == null) {
      System.err.println("no method name");
      return;
    }
    CodeAttribute codeAttribute = (CodeAttribute)methodInfo.findAttribute(CodeAttribute.class);
    if (codeAttribute != null) {
      LineNumberTableAttribute lineAttribute = (LineNumberTableAttribute)codeAttribute.findAttribute(LineNumberTableAttribute.class);
      if (lineAttribute != null) {
        LineNumberTableEntry entries[] = lineAttribute.getLineNumberTable();

        String classSourceLines[] = getContext().getSourceLines();
        int minLine = Integer.MAX_VALUE;
        // Constructors take the first table entry's line directly and skip the walk-back below; a
        // compiled constructor can also carry instance initializer lines from elsewhere in the
        // class.
        if (name.equals("<init>") && (entries.length > 0)) {
          minLine = entries[0].getLineNumber();
        } else {
          for (int i = 0; i < entries.length; i++)
            minLine = Math.min(minLine, entries[i].getLineNumber());
          // walk back from the first code line to the opening brace, then to the line naming the method
          while (minLine > 0) {
            String location = classSourceLines[minLine - 1];
            if (location.indexOf('{') > -1)
              break;
            minLine--;
          }
          while (minLine > 0) {
            String location = classSourceLines[minLine - 1];
            if (location.indexOf(displayName) > -1)
              break;
            minLine--;
          }

        }
        // An empty table leaves MAX_VALUE; a line not below the number of loaded source lines is
        // also skipped.
        if ((minLine == Integer.MAX_VALUE) || (minLine >= classSourceLines.length)) {
          return;
        }
        scrollToLine(minLine);
      } else {
        System.err.println("no line attribute");
      }
    } else {
      System.err.println("no code attribute");
    }
  }

  /**
   * Only the first entry whose name and descriptor both match is selected. When the context is
   * async, the selection is posted with invokeLater; otherwise it runs, and fires
   * itemStateChanged, immediately.
   */
  private void selectMatchingEntry(String name, String descriptor) {
    if (name == null)
      scrollPane.getViewport().setViewPosition(new Point(0, 0));
    else {
      ComboBoxModel model = methodCombo.getModel();
      int count = model.getSize();
      for (int i = 1; i < count; i++) {
        final MethodEntry entry = (MethodEntry) model.getElementAt(i);
        if (MethodEntry.getName(entry).equals(name) && MethodEntry.getDescriptor(entry).equals(descriptor)) {
          Runnable updateCombo = new Runnable() {
            public void run() {
              methodCombo.setSelectedItem(entry);
            }
          };

          if (getContext().isAsync())
            SwingUtilities.invokeLater(updateCombo);
          else
            updateCombo.run();

          return;
        }
      }
    }
  }

  /**
   * Gives the text searched for in the source: the plain name, the context's class name for
   * "<init>", or "static" for "<clinit>"; null when the name cannot be read.
   */
  private String getMethodDisplayName(MethodInfo methodInfo) {
    String methodName;
    try {
      methodName = methodInfo.getName();
    } catch (InvalidByteCodeException e) {
      return null;
    }
    if (methodName.equals("<init>"))
      methodName = getContext().getClassName();
    else if (methodName.equals("<clinit>"))
      methodName = "static";

    return methodName;
  }

  private void scrollToLine(int lineNumber) {
    // Converts a one-based line to JTextArea's zero-based index: 12 becomes 11, while 0 stays 0.
    lineNumber = Math.max(0, lineNumber - 1);
    currentLine = lineNumber;
    try {
      int position = sourceArea.getLineStartOffset(lineNumber);
      Rectangle rectangle = sourceArea.modelToView(position);
      // modelToView can yield null, for example before the area has a size; then only currentLine
      // has changed.
      if(rectangle == null) {
        return;
      }
      // Stretching the rectangle to the viewport height makes scrollRectToVisible put the target
      // line at the top of the view rather than merely in view.
      rectangle.height = scrollPane.getViewport().getHeight();
      sourceArea.scrollRectToVisible(rectangle);
    } catch (BadLocationException e) {
      e.printStackTrace();
    }
  }

}
