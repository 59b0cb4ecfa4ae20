package com.zendeno.frontend;

import com.welneria.framework.gui.ComboHistory;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.StyledListCellRendererBase;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.deobfuscation.DeobfuscationConfig;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class DeobfuscationOptionsPanel extends AbstractDialog {
   private static final int WIDTH = 430;
   private JComboBox<String> mappingFileBox;
   private JButton browseButton;
   private EnumComboBox<ObfuscatorType> obfuscatorBox;

   public DeobfuscationOptionsPanel(SessionFrame sessionFrame) {
      super(sessionFrame.getFrame());
      this.initialize2();
   }

   public DeobfuscationConfig getLayoutConstraints() {
      if (this.isCancelled()) {
         return null;
      } else {
         String mappingFile = (String)this.mappingFileBox.getSelectedItem();

         assert mappingFile != null;

         return new DeobfuscationConfig(this.obfuscatorBox.getSelectedValue(), this.obfuscatorBox.getSelectedValue() == ObfuscatorType.NONE ? null : new File(mappingFile));
      }
   }

   @Override
   protected String getDialogTitle() {
      return "Deobfuscation Options";
   }

   @Override
   protected void createButtons() {
      super.createButtons();
      this.obfuscatorBox = new EnumComboBox<>(ObfuscatorType.values());
      // The combo comes from the same ComboHistory that initialize() later adds accepted paths to,
      // through getSettings().
      this.mappingFileBox = this.getSettings().createComboBox();
      this.browseButton = StyledListCellRendererBase.createBrowseButton();
      // Called once here so that the combo's enabled state matches the initially selected type
      // before any selection event fires.
      this.updateMappingFileEnabled();
   }

   @Override
   protected void addListeners() {
      super.addListeners();
      this.obfuscatorBox.addSelectionListener((e) -> {
         this.updateMappingFileEnabled();
      });
      this.browseButton.addActionListener((e) -> {
         this.browseMappingFile();
      });
   }

   private void updateMappingFileEnabled() {
      // Only NONE disables the combo; every other type needs a mapping file.
      boolean enabled = this.obfuscatorBox.getSelectedValue() != ObfuscatorType.NONE;
      this.mappingFileBox.setEnabled(enabled);
   }

   @Override
   protected JComponent computeSize() {
      JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
      panel.add(this.createObfuscatorPanel());
      return panel;
   }

   private JPanel createObfuscatorPanel() {
      JPanel panel = SwingLafUtils.createTitledPanel("Deobfuscation");
      panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[][]"));
      panel.add(SwingLafUtils.bindEnabled(new JLabel("Obfuscator type:"), this.obfuscatorBox));
      panel.add(this.obfuscatorBox);
      panel.add(SwingLafUtils.bindEnabled(new JLabel("Mapping file:"), this.mappingFileBox));
      panel.add(StyledListCellRendererBase.createBrowsePanel(this.mappingFileBox, SwingLafUtils.bindEnabled(this.browseButton, this.mappingFileBox)), "growx, wmin 100");
      return panel;
   }

   @Override
   protected int getBaseWidth() {
      return 430;
   }

   @Override
   protected int getBaseHeight() {
      return -1;
   }

   @Override
   protected void initialize() {
      ObfuscatorType type = this.obfuscatorBox.getSelectedValue();
      // Validation runs only for types other than NONE. A null or empty entry shows a message and
      // returns before super.initialize(), so the base class step does not run for this attempt.
      if (type != ObfuscatorType.NONE) {
         String mappingFile = (String)this.mappingFileBox.getSelectedItem();
         if (mappingFile != null && !mappingFile.isEmpty()) {
            // A non-empty path is added to the history before the base class runs, so it is
            // recorded whether it was typed by hand or picked with Browse.
            this.getSettings().addEntry(mappingFile);
         } else {
            SwingLafUtils.showMessage(this, "Please enter the mapping file", null, 2);
            return;
         }
      }

      super.initialize();
   }

   private void browseMappingFile() {
      FileChooser chooser = FileChooser.create().title("Select mapping file");
      // If the chooser is cancelled, the combo keeps its current value.
      if (chooser.select()) {
         this.mappingFileBox.setSelectedItem(chooser.getSelectedFile().getPath());
      }

   }

   private ComboHistory getSettings() {
      return ComboHistory.get("obfuscationFile");
   }
}
