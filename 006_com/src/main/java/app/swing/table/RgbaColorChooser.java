/*
 * JColorChooser whose selection model and RGB panel both keep alpha. Colors set on it are stored
 * with their own alpha, and pickColor shows it in a modal dialog and returns the confirmed color.
 */
package app.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.UIManager;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.plaf.basic.BasicColorChooserUI;

class RgbaColorChooser extends JColorChooser {

  public RgbaColorChooser() {
    super(new RgbaSelectionModel());
    setupPanels();
  }

  public RgbaColorChooser(Color color) {
    super(new RgbaSelectionModel(color));
    setupPanels();
  }

  // Replaces the default RGB panel with one that also edits alpha
  private void setupPanels() {
    RgbaChooserPanel panel = new RgbaChooserPanel(this);
    AbstractColorChooserPanel[] panels = getChooserPanels();
    for (AbstractColorChooserPanel panel1 : panels) {
      // Matched by class name because the default RGB panel's class is not public. Any other
      // panels stay in place, and the RGBA panel is added after them.
      if ("javax.swing.colorchooser.DefaultRGBChooserPanel"
              .equals(panel1.getClass().getName())) {
        removeChooserPanel(panel1);
      }
    }
    addChooserPanel(panel);
  }

  @Override
  public void setColor(Color color) {
    ColorSelectionModel model = getSelectionModel();
    // setRawColor stores the incoming alpha; calling setSelectedColor on this model would keep the
    // previous alpha instead.
    if (model instanceof RgbaSelectionModel) {
      ((RgbaSelectionModel) model).setRawColor(color);
    } else {
      super.setColor(color);
    }
  }

  @Override
  public void updateUI() {
    // Under the GTK look and feel the basic chooser UI is installed instead of the look and feel's
    // own.
    if (UIManager.getLookAndFeel().getClass().getName().equals("com.sun.java.swing.plaf.gtk.GTKLookAndFeel")) {
      setUI(BasicColorChooserUI.createUI(this));
    } else {
      super.updateUI();
    }
  }

  public static Color pickColor(Component component, String title, Color initialColor) throws HeadlessException {
    // A null initial color starts the chooser at white.
    RgbaColorChooser pane = new RgbaColorChooser(initialColor != null ? initialColor : Color.white);
    ColorCaptureListener listener = new ColorCaptureListener(pane);
    component.setLocale(UIManager.getDefaults().getDefaultLocale());
    // The capture listener is the OK handler and there is no cancel handler, so the returned color
    // stays null when the dialog is cancelled or closed.
    JDialog dialog = createDialog(component, title, true, pane, listener, null);
    dialog.addWindowListener(new WindowCloseListener());
    // Closing the window hides it, and hiding disposes it. show blocks until the modal dialog is
    // hidden.
    dialog.addComponentListener(new DisposeOnHideListener());
    dialog.show();
    return listener.getColor();
  }
}
