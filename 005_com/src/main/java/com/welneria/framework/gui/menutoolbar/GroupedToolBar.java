/*
 * Lays toolbar components out in a two-row MigLayout grid. Each added component takes the next
 * column in row 0, and a group's caption label goes in row 1, spanning the columns of that group's
 * buttons. The components list records additions in column order so that its indices match grid
 * cells, which is why removeAll must clear it. A separator added right after a group's last button
 * reaches down into the label row.
 */
package com.welneria.framework.gui.menutoolbar;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import com.welneria.framework.gui.toolbar.GroupInfo;

import net.miginfocom.swing.MigLayout;

public class GroupedToolBar extends JToolBar {

  public static final String MAIN_TOOL_BAR = "mainToolBar";

  private List<Component> components = new ArrayList<>();
  private List<JLabel> groupLabels = new ArrayList<>();
  private boolean labelsVisible = true;

  public GroupedToolBar() {
    setFloatable(false);
    // There are no gaps between columns or rows. hidemode 3 lets hidden labels take no space, so
    // hiding them collapses the second row.
    setLayout(new MigLayout("insets 0, hidemode 3", "[]0", "[]0[]"));
    labelFont = UIManager.getFont("small.font");
    setName(MAIN_TOOL_BAR);
  }

  @Override
  public Component add(Component com) {
    int idx = components.size();
    StringBuilder cc = new StringBuilder();
    cc.append("cell ").append(idx).append(" 0");
    // The previous component closes a labeled group, so this separator spans two rows and divides
    // the captions as well.
    if (com instanceof JSeparator && isLastInGroup()) {
      cc.append(" 1 2");
    }
    cc.append(", growy");
    if (com instanceof JSeparator) {
      cc.append(", gap 3 3");
      // Fixing the minimum size to the preferred size keeps the separator from being squeezed to
      // nothing.
      com.setMinimumSize(com.getPreferredSize());
    }

    // The two-argument add goes to Container and does not come back through this override.
    add(com, cc.toString());
    components.add(com);

    if (com instanceof AbstractButton) {
      addGroupLabel((AbstractButton)com);
    }

    return com;
  }

  private void addGroupLabel(AbstractButton b) {
    ButtonGroupInfo info = getGroupInfo(b);
    if (info != null) {
      JLabel label = createGroupLabel(info);
      AbstractButton end = (AbstractButton)b.getClientProperty("groupEnd");
      int idx = components.indexOf(end);
      // Example: the group's first button sits at index 2 and this last button was just added at
      // index 4. The size is then 5, so the label spans 3 columns starting at cell 2.
      add(label, "cell " + idx + " 1 " + (components.size() - idx) + " 1, growx, gaptop 3");

      groupLabels.add(label);
    }
  }

  /**
   * The "group" property holds a ButtonGroupInfo, or a GroupInfo (GroupLabel) when the buttons come
   * from the toolbar package's ToolBarBuilder, as the frames' tool bars do.
   */
  private static ButtonGroupInfo getGroupInfo(AbstractButton b) {
    Object info = b.getClientProperty("group");
    if (info instanceof GroupInfo groupInfo) {
      return new ButtonGroupInfo(groupInfo.getTitle()).setColor(groupInfo.getColor()).setHighlighted(groupInfo.isHighlighted()).setToolTip(groupInfo.getTooltip());
    }
    return (ButtonGroupInfo)info;
  }

  private Font labelFont;

  private JLabel createGroupLabel(ButtonGroupInfo info) {
    JLabel label = new JLabel(info.getText());
    label.setHorizontalAlignment(SwingConstants.CENTER);
    label.setFont(labelFont);
    label.setToolTipText(info.getToolTip());
    label.setEnabled(false);
    label.setVisible(labelsVisible);
    return label;
  }

  private boolean isLastInGroup() {
    if (getComponentCount() > 0) {
      Component last = components.get(components.size() - 1);
      if (last instanceof AbstractButton) {
        AbstractButton b = (AbstractButton)last;
        ButtonGroupInfo info = getGroupInfo(b);
        return (info != null);
      }
    }
    return false;
  }

  public void setLabelsVisible(boolean selected) {
    labelsVisible = selected;
    for (JLabel label : groupLabels) {
      label.setVisible(labelsVisible);
    }
    revalidate();
  }

  @Override
  public void addSeparator() {
    add(new JSeparator(JSeparator.VERTICAL));
  }

  @Override
  public void removeAll() {
    super.removeAll();

    components.clear();
    groupLabels.clear();
  }

}
