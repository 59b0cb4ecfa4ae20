/*
 * Renders thread chooser entries as styled labels with tree lines: the All entry, group headers
 * and thread rows. Static helpers build the label text, with thread id and group name suffixes,
 * and pick icons for groups, live threads and ended threads. An instance reads per-row flags that
 * ThreadComboModel sets in getElementAt. For list rows it paints a composite icon that draws
 * connecting lines and then the row's own icon, while the closed combo box (index -1) and the
 * first row show the plain icon.
 */
package com.zendeno.frontend.threads;

import com.welneria.framework.gui.ActionSource;
import com.welneria.framework.gui.ComponentSetup;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.LafMetrics;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.welneria.framework.gui.search.StyledCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.session.SessionData;
import com.zendeno.core.settings.ThreadDisplaySettings;
import com.zendeno.core.threads.ThreadRecord;
import com.zendeno.core.threads.ThreadStatus;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Collections;

import javax.swing.Icon;
import javax.swing.JList;

public class ThreadTreeCellRenderer extends StyledCellRenderer {
  public static final ThemedSvgIcon groupIcon = DialogUtil.loadIcon("selector_group.svg");
  public static final ThemedSvgIcon threadIcon = DialogUtil.loadIcon("selector_thread.svg").derive(ComponentSetup.PRIMARY);
  private static final Icon finishedThreadIcon = threadIcon.derive(ComponentSetup.DISABLED);

  private static final int ICON_SIZE = 16;
  private static final int THREAD_INDENT = 12;
  private static final int LINE_GAP = 3;
  private static final int HORIZONTAL_LINE = 9;
  private static final int ROW_OFFSET = 7;
  public static final String ALL_GROUPS_TEXT = FrontendMessages.getMessage("all.thread.groups.label");

  /**
   * Used as the label icon for list rows after the first; it paints lines around currentIcon.
   */
  private TreeLinesIcon treeLines;
  /**
   * The icon chosen for the row being rendered; TreeLinesIcon paints it and exposes it as an
   * action entry that can replace it.
   */
  private Icon currentIcon;

  /**
   * Builds text as for the closed combo box, so thread entries get the group suffix.
   */
  public static String getDisplayText(Object leafValue, ThreadDisplaySettings threadDisplaySettings, boolean highlight){
    return buildText(leafValue, true, threadDisplaySettings, highlight);
  }

  private static String buildText(Object value, boolean dropdown, ThreadDisplaySettings threadDisplaySettings,
                                  boolean highlight) {
    if (value == ThreadGroup.ALL_THREADS) {
      return ALL_GROUPS_TEXT;
    } else if (value instanceof ThreadGroup) {
      ThreadGroup group = (ThreadGroup) value;
      return StyledLabelUtil.escape(group.getName(), highlight);
    } else if (value instanceof ThreadRecord) {
      return getThreadText((ThreadRecord) value, dropdown, threadDisplaySettings, highlight);
    } else {
      // Any other value renders as a single space rather than empty text.
      return " ";
    }
  }

  public static String getThreadText(ThreadRecord thread, boolean dropdown,
                                     ThreadDisplaySettings threadDisplaySettings, boolean highlight) {
    StringBuilder buffer = new StringBuilder();
    appendThreadText(thread, dropdown, threadDisplaySettings, highlight, buffer);
    return buffer.toString();
  }

  /**
   * With ids shown and dropdown true, and without highlight, thread main with id 1 in group system
   * yields "main (1) [system]"; with highlight, each suffix is opened with a brace and ended by
   * closeStyle. Synthetic and group-entry records get neither suffix.
   */
  public static void appendThreadText(ThreadRecord thread, boolean dropdown,
                                      ThreadDisplaySettings threadDisplaySettings, boolean highlight,
                                      StringBuilder builder) {
    builder.append(StyledLabelUtil.escape(thread.getThreadName(), highlight));

    if (threadDisplaySettings != null && threadDisplaySettings.isShowThreadIds()) {
      if (!thread.isSynthetic() && !thread.isGroupEntry()) {
        builder.append(" ");
        if (highlight) {
          builder.append("{");
        }
        builder.append("(");
        builder.append(thread.getThreadId());
        builder.append(")");
        if (highlight) {
          StyledLabelUtil.closeStyle(builder);
        }
      }
    }

    if (dropdown && !thread.isGroupEntry() && !thread.isSynthetic()) {
      builder.append(" ");
      if (highlight) {
        builder.append("{");
      }
      builder.append("[");
      builder.append(StyledLabelUtil.escape(thread.getGroupName(), highlight));
      builder.append("]");
      if (highlight) {
        StyledLabelUtil.closeStyle(builder);
      }
    }
  }

  public static Icon getIcon(Object value) {
    return getIcon(value, true);
  }

  public static Icon getIcon(Object value, boolean dropdown) {
    if (value instanceof ThreadRecord) {
      ThreadRecord thread = (ThreadRecord) value;
      return getThreadIcon(dropdown, thread);
    } else {
      return groupIcon;
    }
  }

  /**
   * The ended-thread icon is chosen only in dropdown mode, for a record with a positive end time,
   * and it takes precedence over the group icon.
   */
  public static Icon getThreadIcon(boolean dropdown, ThreadRecord thread) {
    if (dropdown && thread.getThreadEndTime() > 0) {
      return finishedThreadIcon;
    }

    if (thread.isGroupEntry()) {
      return groupIcon;
    }
    return threadIcon;
  }

  private boolean lastInGroup = false;
  private boolean firstInGroup = false;
  private boolean indented = false;
  private ThreadComboModel model;
  private ThreadStatusIconHolder stateIcon;

  /**
   * Built by the model it renders, which it later queries for the data source, display settings,
   * thread states and flags.
   */
  public ThreadTreeCellRenderer(ThreadComboModel model) {
    this.model = model;
    treeLines = new TreeLinesIcon();
    stateIcon = new ThreadStatusIconHolder(null, Color.BLACK);

    putClientProperty("preventPureStroke", Boolean.TRUE);
  }

  public void setLastInGroup(boolean lastInGroup) {
    this.lastInGroup = lastInGroup;
  }

  public void setFirstInGroup(boolean firstInGroup) {
    this.firstInGroup = firstInGroup;
  }

  @Override
  protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    if (list != null) {
      super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus);
    }

    // Only group headers and group-entry records are unindented; any other value, including the
    // All marker, counts as indented.
    indented = !(value instanceof ThreadGroup) && (!(value instanceof ThreadRecord) || !((ThreadRecord) value).isGroupEntry());
    SessionData sessionData = model.getDataSource();
    // Index -1 is the closed combo box display, which gets dropdown text with group suffixes.
    String text = buildText(value, index == -1, sessionData != null ? sessionData.getThreadDisplaySettings() : null, true);

    ThreadStatus state = value instanceof ThreadRecord ? model.getThreadState((ThreadRecord) value) : null;
    if (state != null) {
      stateIcon.setStatus(state);
      currentIcon = stateIcon;
    } else {
      // Without a known state, the model's showAllItem flag serves as dropdown mode, so ended
      // threads get the disabled icon only when that flag is set.
      currentIcon = getIcon(value, model.isShowAllItem());
    }

    // Index -1 and row 0 show the plain icon; other rows get the tree lines icon, which paints
    // currentIcon inside it.
    if (index <= 0) {
      setIcon(currentIcon);
    } else {
      setIcon(treeLines);
    }

    StyledLabelBuilder.setStyledText(this, text);
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension size = super.getPreferredSize();
    // Every row gets the same height, text height plus 2, which matches the tree lines icon
    // height.
    size.height = getRowHeight();

    return size;
  }

  private int getRowHeight() {
    return LafMetrics.getTextHeight() + 2;
  }

  private class TreeLinesIcon implements Icon, ActionSource {
    @Override
    public Iterable<? extends ActionEntry> getIconEntries() {
      return Collections.singleton(new ActionIconEntry(() -> currentIcon, newIcon -> currentIcon = newIcon));
    }

    @Override
    public int getIconWidth() {
      // The width covers the indent, the line column and, for indented rows, one more icon slot;
      // with group rows shown, an indented row is 12+16+16=40 unscaled pixels.
      return GuiUtils.scaleInt(getIndent() + ICON_SIZE + (indented ? ICON_SIZE : 0));
    }

    @Override
    public int getIconHeight() {
      return getRowHeight();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      Color oldColor = g.getColor();
      g.setColor(c.getForeground());

      // Centers the row icon vertically using the floor of half the spare height; for example, row
      // height 18 and icon height 16 give an offset of 1.
      int iconY = (int) Math.floor(0.5 * (getIconHeight() - currentIcon.getIconHeight()));
      if (indented) {
        paintIndented(c, g, x, y, iconY);
      } else {
        paintPlain(c, g, x, y, iconY);
      }

      g.setColor(oldColor);
    }

    private void paintIndented(Component c, Graphics g, int x, int y, int iconY) {
      // The left vertical line runs through the whole row unless the row belongs to the last
      // group.
      if (!lastInGroup) {
        g.drawLine(x + GuiUtils.scaleInt(LINE_GAP), y, x + GuiUtils.scaleInt(LINE_GAP), y + getIconHeight());
      }
      int treeX = getIndent();
      // The elbow for thread rows sits past the indent; when firstInGroup is set, its vertical
      // part stops at the middle of the row.
      drawTreeLine(g, x, y, treeX + ROW_OFFSET, HORIZONTAL_LINE, firstInGroup);
      currentIcon.paintIcon(c, g, x + GuiUtils.scaleInt(treeX + ICON_SIZE), iconY);
    }

    private int getIndent() {
      return model.isHideSingleThreadGroups() ? 0 : THREAD_INDENT;
    }

    private void paintPlain(Component c, Graphics g, int x, int y, int iconY) {
      // For unindented rows the vertical line stops at the middle only in the last group.
      drawTreeLine(g, x, y, LINE_GAP, HORIZONTAL_LINE, lastInGroup);
      currentIcon.paintIcon(c, g, x + GuiUtils.scaleInt(THREAD_INDENT), iconY);
    }

    /**
     * Draws a vertical line from the top to the row's middle or bottom, then a horizontal line
     * rightward from the middle. Example at scale 1, x 0, height 18, treeX 3: the vertical runs
     * from y to y+9 or y+18, and the horizontal runs from 3 to 12 at y+9.
     */
    private void drawTreeLine(Graphics g, int x, int y, int treeX, int horizontalLineLength,
                              boolean drawVerticalLineAboveMiddle) {
      int lineX = x + GuiUtils.scaleInt(treeX);
      int iconHeight = getIconHeight();
      int lineMiddle = y + (int) Math.floor(0.5 * iconHeight);
      int verticalLineEnd = drawVerticalLineAboveMiddle ? lineMiddle : y + iconHeight;
      g.drawLine(lineX, y, lineX, verticalLineEnd);
      g.drawLine(lineX, lineMiddle, lineX + GuiUtils.scaleInt(horizontalLineLength), lineMiddle);
    }
  }
}
