/*
 * Shows a license panel with OK and Cancel buttons inside a LicenseFrame or a LicenseDialogWindow,
 * whichever the last show call created, and routes all visibility changes to that host through
 * setVisible. OK validates the input, lets the subclass confirm it, hides the window and then
 * notifies the license's listeners; Cancel asks the panel to confirm first. With a frame host,
 * waitForClose blocks its caller until the frame is hidden.
 */
package com.welneria.framework.license;

import com.welneria.framework.gui.ResourceStrings;
import com.welneria.framework.gui.BasePanel;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.ComponentLayout;

import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class LicenseDialog extends BasePanel implements ActionListener {
   private LicensePanel license;
   private LicenseDialogWindow panel;
   private LicenseFrame frame;
   private JButton okButton;
   private JButton cancelButton;
   /**
    * Set to false when OK succeeds and to true when a cancel is confirmed through requestNewKey.
    */
   private boolean accepted;
   private boolean closed = false;
   
   /**
    * The order matters: createButtons builds the license panel and the buttons that
    * layoutComponents, addListeners and installKeyBindings then use.
    */
   public LicenseDialog() {
      createButtons();
      layoutComponents();
      addListeners();
      installKeyBindings();
   }

   public LicensePanel getLicense() {
      return license;
   }

   public void show(ResourceStrings strings) {
      show(strings, null);
   }
   
   public void show(ResourceStrings strings, List<Image> icons) {
      // Clearing panel makes setVisible route to the new frame instead of an older dialog window.
      this.panel = null;
      frame = new LicenseFrame(this, strings);
      if (icons!=null) {
         EditorUiUtils.setIconImages(icons, frame);
      }
      setVisible(true);
   }
   
   public void waitForClose() {
      // Loops because wait may return spuriously or on interrupt; only the frame branch of
      // setVisible(false) sets closed and calls notifyAll.
      while (!closed) {
         try {
            synchronized (this) {
               this.wait();
            }
         } catch (InterruptedException e) {
            // disregard
         }
      }
   }
   
   public void show(Window parent) {
      this.frame = null;
      panel = new LicenseDialogWindow(this, parent);
      setVisible(true);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      if (source==okButton) {
         onOk();
      } else if (source==cancelButton) {
         requestNewKey();
      }
   }

   public boolean isAccepted() {
      return accepted;
   }

   public JButton getOkButton() {
      return okButton;
   }

   @Override
   public void setVisible(boolean visible) {
      // onShow runs before closed is reset and before the host is shown; if no show method has set
      // a host, the call throws IllegalStateException.
      if (visible) {
         onShow();
         closed = false;
      }
      if (panel!=null) {
         panel.setVisible(visible);
      } else if (frame!=null) {
         frame.setVisible(visible);
         if (!visible) {
            closed = true;
            synchronized (this) {
               this.notifyAll();
            }
         }
      } else {
         throw new IllegalStateException();
      }
   }

   public void requestNewKey() {
      if (license.confirmCancel()) {
         accepted = true;
         setVisible(false);
      }
   }
   
   protected void onShow() {
   }
   
   abstract protected LicensePanel createLicense();
   
   abstract protected void onConfirm();
   
   protected void createButtons() {
      license = createLicense();
      okButton = new JButton("OK");
      okButton.setName("ok");
      cancelButton = new JButton("Cancel");
      cancelButton.setName("cancel");
   }

   protected void layoutComponents() {
      setLayout(new MigLayout("wrap", "[grow]", "[grow]para[]"));
      add(license, "grow");
      
      add(createButtonPanel(), "growx");
   }

   protected void addListeners() {
      cancelButton.addActionListener(this);
      okButton.addActionListener(this);
   }

   protected void installKeyBindings() {
      // Escape pressed while focus is anywhere inside this panel triggers the cancel action.
      ComponentLayout.registerKeyAction(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, cancelButton, this, this, KeyEvent.VK_ESCAPE, 0);
   }
   
   protected JPanel createButtonPanel() {
      // The ok and cancel tags let MigLayout order the buttons by platform convention, and
      // hidemode 3 makes a hidden button take no space.
      JPanel result = new JPanel(new MigLayout("insets 0, hidemode 3", "[grow]", "[nogrid]"));
      result.add(okButton, "tag ok");
      result.add(cancelButton, "tag cancel");
      return result;
   }
   
   private void onOk() {
      // Reset first, so a failed validation leaves the dialog open and not accepted; listeners are
      // notified only after the window is hidden.
      accepted = false;
      if (license.validateInput()) {
         onConfirm();
         setVisible(false);
         license.getLicense().notifyListeners();
      }
   }
}
