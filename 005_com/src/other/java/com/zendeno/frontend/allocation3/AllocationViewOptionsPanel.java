/*
 * Options panel for allocation views in which the user picks all classes cumulated or a class and
 * package selection, a liveness mode, and automatic updating. createControls builds the widgets,
 * bindEvents wires the radio group and liveness selector to this panel, and createContent arranges
 * them in a type panel and an update panel. refreshEnabled keeps the class chooser enabled only
 * while SELECTED is chosen. confirmPackageSelection and confirmClassSelection let callers preset a
 * selection once class resolution is confirmed. OK checks that a selection exists before saving;
 * closing saves without that check.
 */
package com.zendeno.frontend.allocation3;

import com.welneria.framework.gui.CheckBoxSupport;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.core.base.AgentType;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.messages.LivenessMode;
import com.zendeno.core.alloctree.AllocTreeRecordingType;
import com.zendeno.core.response.tree.SortableTreeNode;
import com.zendeno.core.model.ClassOrArrayKey;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.ClassChooser;
import com.zendeno.frontend.allocation2.Messages2;
import com.zendeno.frontend.allocation2.AllocationOptionsDialog;
import com.zendeno.frontend.views.allocation.LivenessSelector;
import com.zendeno.frontend.table.bar.TitledActionPanel;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Options panel for selecting the type of allocations, the liveness mode and the update options.
 */
public class AllocationViewOptionsPanel extends TitledActionPanel implements ClassChooser.ResolutionListener {

   /**
    * Component name given to the auto-update checkbox.
    */
   public static final String AUTO_UPDATE_CHECKBOX_NAME = "autoUpdateCheckBox";

   /**
    * Returned by getDefaultIndex; UNSET_OFFSET below is returned by getDefaultOffset.
    */
   private static final int UNSET_INDEX = -1;

   private static final int UNSET_OFFSET = -400;

   /*********************************************************************
    * Enum SelectionMode.
    *********************************************************************/

   public enum SelectionMode {
      /**
       * Each constant's label is read from Messages2 and returned by toString.
       */
      ALL_CUMULATED(Messages2.getMessage("allocations.class.selection.all.cumulated")),
      SELECTED(Messages2.getMessage("allocations.class.selection.selected"));

      private final String label;

      SelectionMode(String label) {
         this.label = label;
      }

      @Override
      public String toString() {
         return label;
      }
   }

   private EnumRadioButtonGroup<SelectionMode> typeSelector;

   private ClassChooser classSelection;

   private LivenessSelector livenessSelection;

   private JCheckBox autoUpdateCheckBox;

   public AllocationViewOptionsPanel(FrontendContext frontend) {
      super(frontend, AllocationOptionsDialog.TITLE);
   }

   protected FrontendContext getFrontend3() {
      return (FrontendContext) super.getViewHolder();
   }

   // Implementation of ClassChooser.ResolutionListener

   @Override
   public boolean checkClassResolutionEnabled(Window parentWindow) {
      // A null window falls back to this panel's window before class resolution is checked.
      if (parentWindow == null) {
         parentWindow = getWindow();
      }
      return ClassResolutionSupport.ensureClassResolution(parentWindow, this.getOwner());
   }

   public ClassChooser getClassSelection() {
      return classSelection;
   }

   public SortableTreeNode findClass(String name) {
      return classSelection.findNode(name);
   }
   
   public LivenessMode getLiveness() {
      return livenessSelection.getLivenessMode();
   }

   public ClassFilter getSelectedClasses() {
      return classSelection.getSelection();
   }

   /**
    * ALL_CUMULATED yields ClassFilter.ALL_CLASSES_LABEL; SELECTED yields the chooser's own
    * selection text.
    */
   public String getSelectionSpec() {
      return typeSelector.isSelected(SelectionMode.ALL_CUMULATED) ?
            ClassFilter.ALL_CLASSES_LABEL :
            classSelection.getSelectionText();
   }

   public void syncLiveness() {
      SessionConfig2 sessionConf = getOwner().getSessionConf();

      // If the session does not support non-live modes, a non-LIVE choice is forced back to LIVE.
      if (!LivenessSelector.isNonLiveSupported(sessionConf) && livenessSelection.getLivenessMode() != LivenessMode.LIVE) {
         livenessSelection.setLivenessMode(LivenessMode.LIVE);
      }
      // With the LIVE_AND_GCED_WO_CLASS_RES recording type and isEmpty3() false on the chooser,
      // the mode is switched to ALL_CUMULATED.
      if (sessionConf.getAllocTreeRecordingType() == AllocTreeRecordingType.LIVE_AND_GCED_WO_CLASS_RES &&
          !classSelection.isEmpty3()) {
         typeSelector.setSelected(SelectionMode.ALL_CUMULATED);
      }
   }

   /**
    * Back to defaults: ALL_CUMULATED, an empty chooser and LIVE; refreshEnabled then disables the
    * chooser.
    */
   public void resetSelection() {
      typeSelector.setSelected(SelectionMode.ALL_CUMULATED);
      classSelection.clear();

      livenessSelection.setLivenessMode(LivenessMode.LIVE);
      
      refreshEnabled();
   }

   /**
    * Returns false without changing anything if class resolution is not confirmed.
    */
   public boolean confirmPackageSelection(String packageName, LivenessMode livenessMode, Window parentWindow) {
      if (!checkClassResolutionEnabled(parentWindow)) {
         return false;
      }

      applySelection(livenessMode);
      // applySelection has already run at this point, so when the package is not found the mode is
      // SELECTED and an error naming the package is shown before returning false.
      if (!classSelection.applySelection(new ClassFilter(packageName), true)) {
         DialogUtil.showMessage(parentWindow,
                   Messages2.buildTextMessage("package.0.not.found.alert",
                               "The package {0,comment:package name}\ncould not be found.\n").format(packageName),
                   null,
                   JOptionPane.ERROR_MESSAGE);
         
         return false;
      }

      return true;
   }

   public boolean confirmClassSelection(ClassOrArrayKey[] classes, LivenessMode livenessMode, Window parentWindow) {
      if (!checkClassResolutionEnabled(parentWindow)) {
         return false;
      }

      // A non-live request is refused with a hint when non-live modes are disabled; this check
      // comes before applySelection, so the panel keeps its state.
      if (livenessMode != LivenessMode.LIVE &&
          !livenessSelection.isNonLiveEnabled()) {

         livenessSelection.showNonLiveHint(parentWindow);
         return false;
      }

      applySelection(livenessMode);
      // The chooser's result is not checked here, so this path returns true whenever the earlier
      // checks pass.
      classSelection.applySelection(new ClassFilter(classes, getOwner().getClassIndex()), true);

      return true;
   }

   public void setLivenessMode(LivenessMode livenessMode) {
      livenessSelection.setLivenessMode(livenessMode);
   }

   /**
    * resetSelection sets LIVE, so the requested liveness is applied last; otherwise the reset
    * would overwrite it. In between, the radio group is switched to SELECTED and the chooser
    * enabled.
    */
   private void applySelection(LivenessMode livenessMode) {
      resetSelection();
      typeSelector.setSelected(SelectionMode.SELECTED);
      refreshEnabled();
      livenessSelection.setLivenessMode(livenessMode);
   }

   @Override
   public void actionPerformed(ActionEvent ev) {
      Object source = ev.getSource();
      // Radio group events only update the chooser's enabled state; every other event, including
      // the liveness selector's, goes to the base class.
      if (typeSelector.isSource(source)) {
         refreshEnabled();
      } else {
         super.actionPerformed(ev);
      }
   }

   public boolean isAllCumulatedSelected() {
      return typeSelector.isSelected(SelectionMode.ALL_CUMULATED);
   }

   @Override
   protected int getDefaultIndex() {
      return UNSET_INDEX;
   }

   @Override
   protected int getDefaultOffset() {
      return UNSET_OFFSET;
   }

   @Override
   protected void createControls() {
      super.createControls();

      typeSelector = new EnumRadioButtonGroup<SelectionMode>(SelectionMode.values());
      // The chooser starts at the root node of the owner's class index and reports back to this
      // panel as its resolution listener.
      classSelection = new ClassChooser(getOwner().getClassIndex(), getOwner().getClassIndex().getRootNode());
      classSelection.setListener(this);

      livenessSelection = new LivenessSelector(getOwner());

      // Checked by default; setShowing overwrites the state each time the options are shown.
      autoUpdateCheckBox = new JCheckBox(Messages2.getMessage("auto.update.allocation.views.checkbox"), true);
      autoUpdateCheckBox.setName(AUTO_UPDATE_CHECKBOX_NAME);
   }

   @Override
   protected void bindEvents() {
      super.bindEvents();

      typeSelector.addActionListener(this);
      livenessSelection.addActionListener(this);
   }

   @Override
   protected void layoutControls() {
      super.layoutControls();

      // Run after layout so the chooser's enabled state matches the radio selection from the
      // start.
      refreshEnabled();
   }

   private void refreshEnabled() {
      boolean classesSelected = typeSelector.isSelected(SelectionMode.SELECTED);

      classSelection.setEnabled(classesSelected);
   }

   @Override
   protected JComponent createContent() {
      // One column that fills the width, with the type panel above the update panel.
      JPanel result = new JPanel(new MigLayout("insets 0, hidemode 3, wrap", "[grow, fill]"));
      result.add(createTypePanel());
      result.add(createUpdatePanel());
      return result;
   }

   private JPanel createTypePanel() {
      JPanel typePanel = new JPanel(new MigLayout("wrap, insets 0", "[grow]"));
      SwingUtils.setTitledBorder(typePanel, Messages2.getMessage("type.of.allocations.title"));
      typeSelector.addTo(typePanel);
      // The chooser sits below the radio buttons, indented by the theme indent.
      typePanel.add(classSelection, "growx, gapleft" + ThemeColors.INDENT);

      // "newline para" starts a new row with a paragraph gap, and split lets the liveness buttons
      // share that row with the label.
      typePanel.add(new JLabel(Messages2.getMessage("liveness.mode.label")), "newline para, split");
      livenessSelection.addTo(typePanel);

      return typePanel;
   }

   private JPanel createUpdatePanel() {
      JPanel updatePanel = new JPanel(new MigLayout("wrap, insets 0", "[grow]"));
      SwingUtils.setTitledBorder(updatePanel, Messages2.getMessage("update.options.title"));
      updatePanel.add(autoUpdateCheckBox);

      CheckBoxSupport.addHelpText(autoUpdateCheckBox, updatePanel, Messages2.getTextMessage("allocation.statistics.auto.update", "For large heaps, calculating the allocation call tree and hot spots can take a considerable amount of time. " +
                                                                                                                                "Auto-updating these views can add significant overhead in this case."));

      return updatePanel;
   }

   @Override
   protected String getTooltip() {
      return "";
   }

   @Override
   protected boolean hasTooltip() {
      return false;
   }

   @Override
   protected boolean onOk() {
      // SELECTED with an empty selection is refused: the chooser gets focus, a warning is shown
      // and false is returned without saving.
      if (typeSelector.isSelected(SelectionMode.SELECTED) &&
          classSelection.isSelectionEmpty()) {
         classSelection.focusSelection();
         DialogUtil.showMessage(getWindow(),
                   FrontendMessages.getMessage("select.class.or.package.alert"),
                   null,
                   JOptionPane.WARNING_MESSAGE);
         
         return false;
      }

      saveSettings();

      // Only OK writes the configuration out, asynchronously; onClose updates the session config
      // but does not call saveAsync.
      ConfigManager.getInstance().saveAsync();

      return true;
   }

   @Override
   protected boolean onClose() {
      saveSettings();
      return true;
   }

   /**
    * Only the auto-update flag is stored in the session config; type and liveness choices are not
    * written here.
    */
   private void saveSettings() {
      getOwner().getSessionConf().setAutoUpdate(autoUpdateCheckBox.isSelected());
   }

   @Override
   public void setShowing(boolean showOptions) {
      if (showOptions) {
         // For an offline session the checkbox is shown unchecked and disabled; otherwise it
         // mirrors the stored auto-update flag.
         boolean busy = getOwner().getSessionInfo().isOffline();

         SessionConfig2 sessionConf = getOwner().getSessionConf();
         autoUpdateCheckBox.setSelected(!busy && sessionConf.isAutoUpdate());
         autoUpdateCheckBox.setEnabled(!busy);

         // The liveness choice is disabled when the agent is JFR.
         livenessSelection.setEnabled(getFrontend3().getSessionInfo().getAgentType() != AgentType.JFR);
      }

      super.setShowing(showOptions);
   }

   /**
    * getFrontend3 reads super.getViewHolder(), not this override, so the two do not recurse.
    */
   @Override
   protected ActiveViewHolder getViewHolder() {
      return getFrontend3();
   }

}
