package app.filter;

import app.util.Logger2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

class FileOption extends ComponentEditor {

   FileOption(PropertyMap optionItem, Map settings) {
      super(optionItem, settings, new JTextField(5));
      this.browseButton.addActionListener(this.createActionListener());
   }

   protected ActionListener createActionListener() {
      return new FileChooserListener();
   }

   class FileChooserListener implements ActionListener {
      private final FileOption owner;

      FileChooserListener() {
         this.owner = FileOption.this;
      }

      public void actionPerformed(ActionEvent event) {
         JFileChooser chooser = this.createChooser();
         this.syncDirectory(chooser);
         int result = this.showChooser(chooser);
         // 0 is JFileChooser.APPROVE_OPTION; any other result leaves the value unchanged.
         if (result == 0) {
            try {
               File selectedFile = chooser.getSelectedFile();
               if (!selectedFile.exists()) {
                  selectedFile = selectedFile.getParentFile();
               }

               this.owner.setValue((Object)this.toFileUrl(selectedFile.getCanonicalPath()));
               this.owner.setNullSelected(false);
               this.owner.textField.requestFocus();
            } catch (IOException e) {
               // A path that cannot be made canonical is only logged, and the value stays as it
               // was.
               Logger2.log((Object)("file problem: " + e));
            }
         }

      }

      private JFileChooser createChooser() {
         // A chooser set as an option attribute is reused on every click and keeps its own
         // settings; otherwise a fresh open dialog is made each time.
         Object configured = this.owner.item.getAttribute(FileAttributes.FILE_CHOOSER);
         if (configured instanceof JFileChooser) {
            return (JFileChooser)configured;
         }

         JFileChooser chooser = new JFileChooser();
         chooser.setDialogType(0);
         return chooser;
      }

      String toFileUrl(String path) {
         return Boolean.TRUE.equals(this.owner.getItem().getAttribute("FileOptionItem.prefixFileProtocol")) && !path.startsWith("file://") && path.trim().length() > 0 ? "file://" + path : path;
      }

      String stripFileProtocol(String path) {
         return Boolean.TRUE.equals(this.owner.getItem().getAttribute("FileOptionItem.prefixFileProtocol")) && path.startsWith("file://") ? path.substring(7) : path;
      }

      private void syncDirectory(JFileChooser chooser) {
         String path = this.stripFileProtocol(this.owner.textField.getText());
         // An empty field leaves the chooser at its own starting folder; a path to a file starts
         // it in that file's folder.
         if (path.length() > 0) {
            File directory = new File(path);
            if (!directory.isDirectory()) {
               directory = directory.getParentFile();
            }

            chooser.setCurrentDirectory(directory);
         }

      }

      private int showChooser(JFileChooser chooser) {
         JComponent component = this.owner.getComponent();
         // Dialog types 0, 1 and 2 are JFileChooser's open, save and custom types; the custom
         // dialog uses the chooser's own approve button text.
         switch(chooser.getDialogType()) {
         case 0:
            return chooser.showOpenDialog(component);
         case 1:
            return chooser.showSaveDialog(component);
         case 2:
            return chooser.showDialog(component, chooser.getApproveButtonText());
         default:
            return chooser.showOpenDialog(component);
         }
      }
   }
}
