/*
 * Popup-menu list of stack frame entries, either plain strings or StackTraceItems, wrapped in a
 * ScrollPane inside a DefaultOverlayable that lays a message label over the list when there is
 * nothing to show. Double-clicking or the menu's source and bytecode actions parse the selected
 * entry's text back into a class name, method name and JVM parameter descriptor. These are then
 * passed with the session to FrontendApplication.
 */
package com.zendeno.frontend.bookmarks;

import com.welneria.framework.gui.PopupMenuList;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.quicksearch.StyledListCellRenderer;
import com.jidesoft.swing.DefaultOverlayable;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.classbrowser.Icons;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListModel;

public class StackTraceList extends PopupMenuList<Object> {
  public static final String STACK_TRACE_LIST_NAME = "stackTraceList";
  private FrontendContext session;
  private ShowSourceAction showSourceAction;
  private ShowBytecodeAction showBytecodeAction;
  private ScrollPane scrollPane;
  private DefaultOverlayable overlayable;
  private JLabel messageLabel;

  public StackTraceList(FrontendContext session) {
    initialize(session);
  }

  /**
   * Returns the overlay wrapper, the outermost component holding the scroll pane and the list, so
   * it is the one to place in a layout.
   */
  public JComponent installMouseListener() {
    return overlayable;
  }

  @Override
  public void setModel(ListModel<Object> model) {
    // Hidden first so the overlay stays off while the model and label change; it is shown again
    // below only for an emptied placeholder model.
    overlayable.setOverlayVisible(false);
    // A model holding just the formatter's placeholder text is emptied so the overlay label shows
    // instead of a placeholder row; only a DefaultListModel is checked and changed.
    boolean showEmptyMessage = model instanceof DefaultListModel && model.getSize() == 1 &&
        model.getElementAt(0).equals("<no stack trace was recorded>");
    if (showEmptyMessage) {
      ((DefaultListModel) model).removeAllElements();
    }
    super.setModel(model);

    EventBus eventBus = session.getEventBus();
    SnapshotReader.RecordedState recordedStackTraces = eventBus.getRecordedState();
    // By operator precedence this is true when the event bus holds a snapshot with CPU data, or
    // when CPU recording is active; otherwise the label asks for CPU recording to be enabled.
    boolean hasStacks = eventBus.isSnapshot() &&
        (recordedStackTraces != null && recordedStackTraces.hasCpuData()) || session.getRecordingStatus().isRecording("cpu");
    messageLabel.setText(hasStacks ?
        CommonMessages.getString("no.stack.trace.recorded.label") :
        CommonMessages.getString("enable.cpu.recording.for.stack.traces.label"));

    overlayable.setOverlayVisible(showEmptyMessage);
  }

  @Override
  protected void onDoubleClick() {
    showSourceAction.actionPerformed(new ActionEvent(this, 0, null));
  }

  @Override
  protected void populateMenu(MenuBuilder menuBuilder) {
    menuBuilder.addAction(showSourceAction, MenuBuilder.PRIORITY_MEDIUM);
    menuBuilder.addAction(showBytecodeAction, MenuBuilder.PRIORITY_MEDIUM);
  }

  private void initialize(FrontendContext session) {
    this.session = session;
    setName("stackTraceList");

    showSourceAction = new ShowSourceAction();
    showBytecodeAction = new ShowBytecodeAction();
    setCellRenderer(new StackTraceCellRenderer());
    // Both actions are enabled only while the selection parses into a frame location.
    addListSelectionListener(event -> {
      boolean hasPopup = ensurePopupMenu() != null;
      showBytecodeAction.setEnabled(hasPopup);
      showSourceAction.setEnabled(hasPopup);
    });

    scrollPane = new ScrollPane(this);
    scrollPane.setPreferredSize(new Dimension(10, 300));

    overlayable = new DefaultOverlayable(scrollPane);
    overlayable.setOpaque(false);
    messageLabel = new JLabel();
    // Disabled so the label paints in the disabled text colour.
    messageLabel.setEnabled(false);
    overlayable.addOverlayComponent(messageLabel, 0);
    overlayable.setOverlayVisible(false);
  }

  /**
   * Resolves the selected entry to a frame location: a StackTraceItem only when navigable, a
   * String directly, and anything else or no selection gives null.
   */
  private StackFrameLocation ensurePopupMenu() {
    Object selectedItem = getSelectedValue();
    if (selectedItem instanceof StackTraceItem) {
      StackTraceItem item = (StackTraceItem) selectedItem;
      if (item.isNavigable()) {
        String text = item.getText();
        return parseLocation(text);
      }
    } else if (selectedItem instanceof String) {
      return parseLocation((String) selectedItem);
    }
    return null;
  }

  /**
   * Parses text of the form class.method(params) with an optional line suffix. For example,
   * "a.b.C.run(int, java.lang.String[]) (line: 12)" loses its suffix and gives className "a.b.C",
   * methodName "run" and descriptor "(I[Ljava/lang/String;)". Returns null without parentheses or
   * without a dot before the '('.
   */
  private StackFrameLocation parseLocation(String text) {
    int pos = text.lastIndexOf(" (line: ");
    if (pos > 0) {
      text = text.substring(0, pos);
    }

    int open = text.indexOf('(');
    int close = text.lastIndexOf(')');
    if (open >= 0 && close >= 0) {
      pos = text.substring(0, open).lastIndexOf('.');
      if (pos < 0) {
        return null;
      }
      String className = text.substring(0, pos);
      String methodName = text.substring(pos + 1, open);
      String descriptor = toJvmDescriptor(text.substring(open + 1, close));

      return new StackFrameLocation(className, methodName, descriptor);
    } else {
      return null;
    }
  }

  // Converts a comma-separated list of parameter type names into a JVM parameter descriptor
  private String toJvmDescriptor(String s) {
    LinkedList<String> args = new LinkedList<>();
    StringTokenizer tok = new StringTokenizer(s, ",");
    // An empty parameter list gives no tokens and so the descriptor "()"; no return type is ever
    // appended.
    while (tok.hasMoreTokens()) {
      args.add(tok.nextToken().trim());
    }

    StringBuilder descriptor = new StringBuilder();
    descriptor.append("(");

    for (String arg : args) {
      // Each trailing bracket pair, written "[ ]" or "[]", adds one '[' before the element type,
      // so "int[][]" becomes "[[I".
      while (arg.endsWith("[ ]")) {
        arg = arg.substring(0, arg.length() - 3).trim();
        descriptor.append('[');
      }
      while (arg.endsWith("[]")) {
        arg = arg.substring(0, arg.length() - 2).trim();
        descriptor.append('[');
      }
      switch (arg) {
        case "boolean":
          descriptor.append('Z');
          break;
        case "byte":
          descriptor.append('B');
          break;
        case "char":
          descriptor.append('C');
          break;
        case "short":
          descriptor.append('S');
          break;
        case "int":
          descriptor.append('I');
          break;
        case "long":
          descriptor.append('J');
          break;
        case "float":
          descriptor.append('F');
          break;
        case "double":
          descriptor.append('D');
          break;
        // Any other name is treated as a class: dots become slashes inside L...;, so
        // java.lang.String gives Ljava/lang/String;.
        default:
          descriptor.append('L');
          descriptor.append(arg.replace('.', '/'));
          descriptor.append(';');
      }
    }

    descriptor.append(")");
    return descriptor.toString();
  }

  private class ShowSourceAction extends ToolbarAction {
    public ShowSourceAction() {
      putValue(NAME, FrontendMessages.getMessage("show.source.action"));
      putValue(SMALL_ICON, Icons.SOURCE_ICON);
      // Reuses the tree view's show-source key so the same shortcut applies here.
      putValue(ACCELERATOR_KEY, com.zendeno.frontend.tree.action.ShowSourceAction.SHOW_SOURCE_KEY);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
      // onDoubleClick calls this directly whatever the enabled state, so this null check is what
      // stops a double click on an unparsable entry.
      StackFrameLocation location = ensurePopupMenu();
      if (location == null) {
        return;
      }
      FrontendApplication.getInstance().showSource(session, location.getClassName(),
          location.getMethodName(), location.getDescriptor(), session.getSessionConf());
    }
  }

  private class ShowBytecodeAction extends ToolbarAction {
    public ShowBytecodeAction() {
      putValue(NAME, FrontendMessages.getMessage("show.bytecode.action"));
      putValue(SMALL_ICON, Icons.BYTECODE_ICON);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
      StackFrameLocation location = ensurePopupMenu();
      if (location == null) {
        return;
      }
      FrontendApplication.getInstance().showBytecode(session, location.getClassName(),
          location.getMethodName(), location.getDescriptor(), session.getSessionConf());
    }
  }


  private static class StackFrameLocation {
    private String className;
    private String methodName;
    private String descriptor;

    public StackFrameLocation(String className, String methodName, String descriptor) {
      this.className = className;
      this.methodName = methodName;
      this.descriptor = descriptor;
    }

    public String getClassName() {
      return className;
    }

    public String getMethodName() {
      return methodName;
    }

    public String getDescriptor() {
      return descriptor;
    }
  }

  /**
   * A list entry with its own icon; only entries marked navigable are parsed for source or
   * bytecode navigation.
   */
  public static class StackTraceItem {
    private final String text;
    private final Icon icon;
    private final boolean navigable;

    public StackTraceItem(String text, Icon icon, boolean navigable) {
      this.text = text;
      this.icon = icon;
      this.navigable = navigable;
    }

    public String getText() {
      return text;
    }

    public Icon getIcon() {
      return icon;
    }

    public boolean isNavigable() {
      return navigable;
    }

    /**
     * Returns the text, so anything relying on toString sees the frame text.
     */
    @Override
    public String toString() {
      return text;
    }
  }

  private static class StackTraceCellRenderer extends StyledListCellRenderer {
    @Override
    protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus);
      if (value instanceof StackTraceItem) {
        StackTraceItem item = (StackTraceItem) value;
        setIcon(item.getIcon());
      } else {
        // Cleared because the renderer component is reused for every cell and would otherwise keep
        // the last item's icon.
        setIcon(null);
      }
    }
  }
}
