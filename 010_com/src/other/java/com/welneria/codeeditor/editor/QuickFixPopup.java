/*
 * Shows a small transparent popup holding the quick-fix icon, with a tooltip naming the shortcut
 * of the editor's quick-fix action. The popup's border is drawn only while the pointer is over it;
 * otherwise the border is swapped for an empty one of the same size. The `pointerInside` flag
 * carries this hover state between the mouse handlers and `installBorder`, and it is reset each
 * time the popup is shown. A press on the popup closes it and opens the editor's quick-fix list
 * just below it. Presses elsewhere get the default handling.
 */
package com.welneria.codeeditor.editor;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.Icons;
import com.welneria.codeeditor.config.JdkConfiguration;
import com.welneria.framework.gui.ActionRegistry;
import com.jidesoft.swing.ResizablePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class QuickFixPopup extends EditorPopup {

  private static final Icon quickFixIcon = Icons.getIcon("quick_fix.svg");

  private JLabel label = new JLabel(quickFixIcon);

  public QuickFixPopup(AbstractCodeEditor<? extends EditorModel, ? extends JdkConfiguration> editor) {
    super(editor);
    getContentPane().add(label, BorderLayout.CENTER);
    ((JComponent) getContentPane()).setOpaque(false);
    label.setOpaque(false);
    setOpaque(false);
    setPopupBorder(null);
    setPopupType(0);
    // The tooltip text embeds the accelerator of the editor's quick-fix action, read from its
    // ACCELERATOR_KEY value, which is cast to a KeyStroke.
    String shortcut = ActionRegistry.getAcceleratorText((KeyStroke) editor.getOptions().getQuickFixAction().getValue(Action.ACCELERATOR_KEY));
    setToolTipText(EditorMessages.getString("quick.fix.tooltip", shortcut));
  }

  /**
   * This is the hover state: true while mouse events come from the popup panel. `installBorder`
   * reads it to decide whether the real border stays visible.
   */
  private boolean pointerInside;

  @Override
  protected void internalShowPopup(int x, int y, Component source) {
    // Resetting before the popup is shown means a popup shown again does not keep the hover state
    // from its last showing.
    pointerInside = false;
    super.internalShowPopup(x, y, source);
  }

  @Override
  protected ResizablePanel createLightweightPopupContainer(Component owner) {
    ResizablePanel panel = super.createLightweightPopupContainer(owner);
    panel.setBorder(null);
    return panel;
  }

  @Override
  protected void installBorder() {
    super.installBorder();
    // hide the visible border while the mouse is outside, keeping its insets
    if (!pointerInside) {
      Border border = _resizableSupport.getBorder();
      // The empty border copies the real border's insets, so toggling between the two leaves the
      // popup's size and content position unchanged.
      EmptyBorder empty = new EmptyBorder(border.getBorderInsets(null));
      _resizableSupport.setBorder(empty);
    }
  }

  @Override
  protected void handleMouseEntered(MouseEvent e) {
    super.handleMouseEntered(e);
    updateHoverState(e);
  }

  @Override
  protected void handleMouseExited(MouseEvent e) {
    super.handleMouseExited(e);
    updateHoverState(e);
  }

  /**
   * The new state comes from the event's source, not the pointer position. The border is
   * reinstalled only when the state actually changes, so repeated events with the same result do
   * no work.
   */
  private void updateHoverState(MouseEvent e) {
    boolean inside = isEventFromPopup(e);
    if (pointerInside != inside) {
      pointerInside = inside;
      installBorder();
    }
  }

  @Override
  protected void handleMousePressed(MouseEvent e) {
    if (isEventFromPopup(e)) {
      // The screen location is read before `hidePopup`, because a component that is no longer
      // showing has no screen location. The anchor is moved down one editor line; for example, a
      // popup at y=200 with line height 16 puts the list at y=216.
      Point p = getLocationOnScreen();
      p.y += getEditor().getLineHeight();
      hidePopup();
      getEditor().showQuickFixes(p);
    } else {
      // A press outside the popup keeps the default handling.
      super.handleMousePressed(e);
    }
  }

  /**
   * This is true when the source is the popup panel itself or any component nested in it. It is
   * false when `_panel` is null or the source is not a Component.
   */
  private boolean isEventFromPopup(MouseEvent e) {
    Object source = e.getSource();
    return (source instanceof Component) && (_panel == source || ((_panel != null) && _panel.isAncestorOf((Component) source)));
  }

}
