/*
 * Swing panel that holds a license entry panel with OK, Cancel and Help buttons, and shows itself
 * either in a LicenseWindow attached to a frame or dialog, or in a LicenseFrameWrapper around a
 * frame. Subclasses supply the license panel, the help key and the confirm action. The constructor
 * builds, lays out, wires and styles the components in that order, because the later steps use the
 * buttons and panel the first step creates. setVisible routes to whichever container was set last,
 * and on hiding it marks the dialog closed and wakes threads blocked in waitUntilClosed.
 */
package com.welneria.framework.license;

import com.welneria.framework.AppFramework;
import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.KeyBindings2;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ValidatingPanel;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class LicenseDialog extends ValidatingPanel implements ActionListener {
   
   private LicensePanel license;
   private LicenseWindow window;
   private LicenseFrameWrapper wrapper;
   private JButton okButton, cancelButton, helpButton;
   private boolean cancelled;
   private boolean closed = false;

   public LicenseDialog() {
      initComponents();
      layoutComponents();
      registerListeners();
      applyDialogStyle();
   }
   
   public LicensePanel getLicense() {
      return license;
   }
   
   public void show(AppFrame parent) {
      show(parent, null);
   }
   
   /**
    * The window is cleared so that setVisible routes to the new wrapper; icon images are applied
    * only when a list is given.
    */
   public void show(AppFrame parent, List iconImages) {
      window = null;
      wrapper = new LicenseFrameWrapper(this, parent);
      if (iconImages != null)
         SwingUtils.setIconImagesCompat(iconImages, wrapper);
      setVisible(true);
   }
   
   /**
    * Blocks the caller until setVisible(false) sets closed and calls notifyAll. Interruptions are
    * swallowed and the loop re-checks closed, so the method returns only once the dialog has been
    * hidden.
    */
   public void waitUntilClosed() {
      while (!closed) {
         try {
            synchronized(this) {
               wait();
            }
         }
         catch (InterruptedException e) {}
      }
   }
   
   
   /**
    * A parent that is not an AppFrame is cast to AppDialog, so any other Window type throws
    * ClassCastException.
    */
   public void showWindow(Window parent) {
      if (parent instanceof AppFrame)
         attachToFrame((AppFrame) parent);
      else
         attachToDialog((AppDialog) parent);
   }
   
   public void attachToFrame(AppFrame parent) {
      wrapper = null;
      window = new LicenseWindow(this, parent);
      setVisible(true);
   }
   
   public void attachToDialog(AppDialog parent) {
      wrapper = null;
      window = new LicenseWindow(this, parent);
      setVisible(true);
   }
   
   @Override
   public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();
      
      if (src == okButton)
         onOk();
      else if (src == cancelButton)
         onCancel();
   }
   
   public boolean isCancelled() {
      return cancelled;
   }
   
   public JButton getOkButton() {
      return okButton;
   }
   
   @Override
   public void setVisible(boolean visible) {
      // onShow runs before the container becomes visible, and closed is reset so a later
      // waitUntilClosed blocks again.
      if (visible) {
         onShow();
         closed = false;
      }
      if (window != null) {
         window.setVisible(visible);
      }
      else if (wrapper != null) {
         wrapper.setVisible(visible);
      }
      else {
         // Reached when neither show nor an attach method has set a container yet.
         throw new IllegalStateException();
      }
      // Both the modal window and the frame wrapper release waitUntilClosed when hidden.
      if (!visible) {
         closed = true;
         synchronized(this) {
            notifyAll();
         }
      }
   }
   
   /**
    * If confirmContinue returns false, the dialog stays open and cancelled keeps its previous
    * value.
    */
   public void onCancel() {
      if (license.confirmContinue()) {
         cancelled = true;
         setVisible(false);
      }
   }
   
   protected void onShow() {}
   
   protected abstract LicensePanel createLicense();
   
   protected abstract void onConfirm();
   
   protected abstract String getHelpKey();
   
   protected void initComponents() {
      license = createLicense();
      
      okButton = new JButton("OK");
      okButton.setName("ok");
      
      cancelButton = new JButton("Cancel");
      cancelButton.setName("cancel");
      
      // Only the OK and Cancel buttons are registered with this listener, and actionPerformed
      // ignores every other source.
      helpButton = AppFramework.getInstance().createButton(getHelpKey());
      helpButton.setName("help");
   }
   
   protected void layoutComponents() {
      setLayout(new MigLayout("wrap","[grow]","[grow]para[]"));
      
      add(license, "grow");
      add(createButtonPanel(), "growx");
   }
   
   protected void registerListeners() {
      cancelButton.addActionListener(this);
      okButton.addActionListener(this);
   }
   
   protected void applyDialogStyle() {
      KeyBindings2.bindListener(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, cancelButton, this, this, KeyEvent.VK_ESCAPE, 0);
   }    
   
   protected JPanel createButtonPanel() {
      // The left, ok and cancel tags let MigLayout place the help button apart and order OK and
      // Cancel according to the platform's button convention.
      JPanel p = new JPanel(new MigLayout("insets 0, hidemode 3", "[grow]","[nogrid]"));
      
      p.add(helpButton, "tag left");
      p.add(okButton, "tag ok");
      p.add(cancelButton, "tag cancel");

      return p;
   }
   
   /**
    * cancelled is cleared first. If activate fails, the dialog stays open. Store listeners are
    * notified only after the dialog is hidden.
    */
   private void onOk() {
      cancelled = false;
      if (license.activate()) {
         onConfirm();
         setVisible(false);
         license.getLicenseStore().notifyListeners();
      }
   }
}
