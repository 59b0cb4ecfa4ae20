/*
 * Collects toolbar buttons, together with spacer, glue and group markers, in priority buckets,
 * then flattens them into one button array. Buckets run in ascending key order, and append or
 * prepend sets the order inside a bucket. getButtons copies the buckets, clears old flags, turns
 * group markers into GROUP_KEY and GROUP_END_KEY properties, turns spacer and glue markers into
 * flags on the next button, and caches the result. populateToolBar turns spacer flags into
 * separators, while the box methods turn spacers into struts and glue flags into glue.
 */
package com.welneria.framework.gui.menutoolbar;

import com.welneria.framework.gui.ComponentHelper;
import com.welneria.framework.gui.ToggleButtonAction;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.ButtonBars;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class ToolBarBuilder implements ButtonSource {

  /**
   * These client property keys are set and read on buttons. GROUP_KEY holds the ButtonGroupInfo on
   * a group's last button, and GROUP_END_KEY holds that group's first button. GLUE_KEY marks a
   * glue request, and CombinedButtonSource reads MOVE_TO_LEFT_KEY.
   */
  public static final String
      GLUE_KEY = "glue",
      GROUP_KEY = "group",
      GROUP_END_KEY = "groupEnd",
      MOVE_TO_LEFT_KEY = "moveToLeft";

  /**
   * Bucket keys: lower values come earlier, and PRIORITY_LAST at 1000 sorts after the other
   * constants.
   */
  public static final Integer
      PRIORITY_LOW = 100, PRIORITY_MEDIUM = 200, PRIORITY_HIGH = 300, PRIORITY_LAST = 1_000;

  // Objects put into the value list can be of
  // following types:
  // - AbstractButton
  // - ButtonGroupInfo
  // - spacerMarker
  // - glueMarker
  private TreeMap<Integer, LinkedList<Object>> groupedButtons = new TreeMap<>();

  // Marker objects used to flag spacers and glue.
  private static final Object spacerMarker = new Object();
  private static final Object glueMarker = new Object();

  /**
   * Supplies a 10-pixel strut or a glue component along the layout axis for buildComponents.
   */
  private enum Orientation {
    HORIZONTAL {
      @Override
      Component createStrut() {
        return Box.createHorizontalStrut(10);
      }

      @Override
      Component createGlue() {
        return Box.createHorizontalGlue();
      }
    },
    VERTICAL {
      @Override
      Component createStrut() {
        return Box.createVerticalStrut(10);
      }

      @Override
      Component createGlue() {
        return Box.createVerticalGlue();
      }
    };

    abstract Component createStrut();

    abstract Component createGlue();
  }

  /**
   * Only spacer flags matter here: a button with SPACER and without PREVENT_SPACER gets a
   * separator first, and glue flags are ignored.
   */
  public static void populateToolBar(JToolBar toolBar, ButtonSource source) {
    for (AbstractButton button : source.getButtons()) {
      if (button.getClientProperty(SpacerKeys.SPACER) != null
          && button.getClientProperty(SpacerKeys.PREVENT_SPACER) == null) {
        toolBar.addSeparator();
      }
      toolBar.add(button);
    }
  }

  private boolean dirty = false;
  private AbstractButton[] cachedButtons;
  /**
   * Passed to each action's createButton or createToggleButton whenever a button is made.
   */
  private boolean smallIcons;

  public ToolBarBuilder(boolean smallIcons) {
    this.smallIcons = smallIcons;
    // Registers updateComponents with ComponentHelper for this builder; updateComponents calls
    // updateUI on each stored button.
    ComponentHelper.registerListener(this, ToolBarBuilder::updateComponents);
  }

  private void updateComponents() {
    for (LinkedList<Object> actions : groupedButtons.values()) {
      for (Object action : actions) {
        if (action instanceof JComponent) {
          JComponent com = (JComponent)action;
          com.updateUI();
        }
      }
    }
  }

  public JToggleButton addToggleButton(ToolbarAction action, Integer group) {
    JToggleButton button = action.createToggleButton(smallIcons);
    appendButton(button, group);
    return button;
  }

  public void appendButton(AbstractButton button, Integer group) {
    getOrCreateGroup(group).addLast(button);
  }

  public JToggleButton prependToggleButton(ToolbarAction action, Integer group) {
    JToggleButton button = action.createToggleButton(smallIcons);
    prependButton(button, group);
    return button;
  }

  public AbstractButton addPlainButton(ToolbarAction action, Integer group) {
    JButton button = action.createButton(smallIcons);
    appendButton(button, group);
    return button;
  }

  public AbstractButton addAction(ToolbarAction action, Integer group) {
    return addPlainButton(action, group);
  }

  public AbstractButton prependPlainButton(ToolbarAction action, Integer group) {
    JButton button = action.createButton(smallIcons);
    prependButton(button, group);
    return button;
  }

  public AbstractButton addToggleButton(ToggleButtonAction sourceAction, Integer group) {
    JToggleButton button = sourceAction.createToggleButton(smallIcons);
    appendButton(button, group);
    return button;
  }

  public AbstractButton prependToggleButton(ToggleButtonAction sourceAction, Integer group) {
    JToggleButton button = sourceAction.createToggleButton(smallIcons);
    prependButton(button, group);
    return button;
  }

  public void prependButton(AbstractButton toggleButton, Integer group) {
    getOrCreateGroup(group).addFirst(toggleButton);
  }

  public void appendSpacer(Integer group) {
    getOrCreateGroup(group).addLast(spacerMarker);
  }

  public void prependSpacer(Integer group) {
    getOrCreateGroup(group).addFirst(spacerMarker);
  }

  public void addSeparator(Integer group) {
    appendSpacer(group);
  }

  public void appendGlue(Integer group) {
    getOrCreateGroup(group).addLast(glueMarker);
  }

  public void prependGlue(Integer group) {
    getOrCreateGroup(group).addFirst(glueMarker);
  }

  public void addButtonGroup(ButtonGroupInfo info, Integer group) {
    appendGroup(info, group);
  }

  /**
   * Group markers are only ever appended. A marker's buttons are those that follow it, in
   * flattened order, up to the next group marker.
   */
  public void appendGroup(ButtonGroupInfo info, Integer group) {
    getOrCreateGroup(group).add(info);
  }

  @Override
  public boolean hasButtons() {
    // This becomes true once any add, prepend or marker call has gone through getOrCreateGroup;
    // nothing in this class sets it back.
    return dirty;
  }

  @Override
  public AbstractButton[] getButtons() {
    if (dirty || cachedButtons == null) {
      LinkedList<Object> combined = new LinkedList<>();
      for (LinkedList<Object> actions : groupedButtons.values()) {
        combined.addAll(actions);
      }
      // Order matters here. Old flags are cleared first so that nothing from an earlier build
      // survives, including a spacer flag set by CombinedButtonSource. The group pass and the
      // spacer and glue pass then remove their markers before the array is made.
      resetButtonProperties(combined);
      assignGroups(combined);
      applySpacerGlue(combined);
      // toArray needs only buttons left in the list. The bucket lists keep their markers, because
      // the passes worked on the copy.
      cachedButtons = combined.toArray(new AbstractButton[0]);
    }
    return cachedButtons;
  }

  protected void resetButtonProperties(LinkedList<Object> items) {
    for (Object o : items) {
      if (!(o instanceof AbstractButton)) {
        continue;
      }

      AbstractButton b = (AbstractButton)o;
      b.putClientProperty(GROUP_KEY, null);
      b.putClientProperty(GROUP_END_KEY, null);
      b.putClientProperty(GLUE_KEY, null);
      b.putClientProperty(SpacerKeys.SPACER, null);
    }
  }

  /**
   * Each group marker is removed, and its info goes on the last button before the next marker,
   * with GROUP_END_KEY pointing at the first button after the marker. Example: [G1, b1, b2, G2,
   * b3] gives b2 GROUP_KEY G1 and GROUP_END_KEY b1; b3 gets G2 and b3.
   */
  private void assignGroups(LinkedList<Object> items) {
    ListIterator<Object> it = items.listIterator();
    while (it.hasNext()) {
      Object o = it.next();
      if (!(o instanceof ButtonGroupInfo)) {
        // Only care about group start markers.
        continue;
      }

      // Remove the marker from the combined array.
      ButtonGroupInfo info = (ButtonGroupInfo)o;
      it.remove();

      // Find the first button after the marker.
      for (; it.hasNext() && !(o instanceof AbstractButton); o = it.next()) {
      }
      if (!(o instanceof AbstractButton)) {
        // No button follows this marker, so the scan stops.
        break;
      }

      AbstractButton groupEnd = (AbstractButton)o;

      // Find where the next group starts.
      for (; it.hasNext() && !(o instanceof ButtonGroupInfo); o = it.next()) {
      }
      // Move back to the end of the previous group.
      it.previous();

      // Find the last button of the group.
      for (; o instanceof AbstractButton == false; o = it.previous()) {

      }
      // previous() returned the element just passed: the next marker or, at the end of the list,
      // the last element. The backward scan from there stops at the group's last button, and the
      // following next() steps past it again so that the outer loop resumes after it.
      AbstractButton groupStart = (AbstractButton)o;

      // Move back ahead to the next group.
      it.next();

      // Assign the button group properties.
      groupStart.putClientProperty(GROUP_KEY, info);
      groupStart.putClientProperty(GROUP_END_KEY, groupEnd);
    }
  }

  /**
   * Adjacent markers merge into one request: [b1, S, G, b2] leaves [b1, b2] with b2 flagged for
   * both spacer and glue. Markers at the end of the list are removed without flagging anything.
   */
  private void applySpacerGlue(LinkedList<Object> items) {
    Iterator<Object> it = items.iterator();
    while (it.hasNext()) {
      Object o = it.next();
      // Check if this is a spacer or glue marker.
      boolean foundSpacer = false;
      boolean foundGlue = false;
      while (o == spacerMarker || o == glueMarker) {
        foundSpacer |= (o == spacerMarker);
        foundGlue |= (o == glueMarker);
        // Remove the marker.
        it.remove();

        // Move onto the next item.
        if (it.hasNext()) {
          o = it.next();
        } else {
          o = null;
          break;
        }

        // Mark this button as requesting a spacer or glue.
        if (o instanceof AbstractButton) {
          AbstractButton button = (AbstractButton)o;
          if (foundSpacer) {
            button.putClientProperty(SpacerKeys.SPACER, Boolean.TRUE);
          }
          if (foundGlue) {
            button.putClientProperty(GLUE_KEY, Boolean.TRUE);
          }
        }
      }
    }
  }

  private LinkedList<Object> getOrCreateGroup(Integer priority) {
    dirty = true;
    // Every mutator passes through here, and that is what sets the dirty flag.
    return groupedButtons.computeIfAbsent(priority, g -> new LinkedList<>());
  }

  public Box createHorizontalBox() {
    return ButtonBars.horizontalBox(buildComponents(Orientation.HORIZONTAL), 0);
  }

  public Box createVerticalBox() {
    return ButtonBars.verticalBox(buildComponents(Orientation.VERTICAL), 0);
  }

  /**
   * For each button, a strut is placed before glue, and both go before the button itself.
   */
  private Component[] buildComponents(Orientation orientation) {
    List<Component> components = new ArrayList<>();
    for (AbstractButton button : getButtons()) {
      if (button.getClientProperty(SpacerKeys.SPACER) != null) {
        components.add(orientation.createStrut());
      }
      if (button.getClientProperty(GLUE_KEY) != null) {
        components.add(orientation.createGlue());
      }
      // Now add the button itself.
      components.add(button);
    }
    return components.toArray(new Component[0]);
  }

  public void populateToolBar(JToolBar toolBar) {
    populateToolBar(toolBar, this);
  }

}
