/*
 * Edits the request resolver settings of one probe: whether events show full URLs, whether URL
 * splitting is on in the call tree, and whether splitting uses the request URI alone or a script.
 * The fields are only assigned in createRenderer, so it has to run before addFocusBehavior and
 * isSkinEnabled use them. isSkinEnabled ties each widget's enabled state to the widget that
 * controls it. loadSettings copies the RequestResolverConfig into the widgets, and commit writes
 * them back while reporting each change to the ProbeSettingsContext. Edit Scripts opens one reused
 * dialog for the "requestResolvers" script list and can start a session when it closes.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.CellFocusHandler;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.agent.probe.jdbc.RequestResolverConfig;
import com.zendeno.frontend.session.AbstractConfigDialog;
import com.zendeno.frontend.splitting.script.SplitScriptDialog;
import com.zendeno.settings.ProbeType;
import com.zendeno.probe.config.ProbeConfig;
import com.zendeno.probe.scripts.ScriptCall;
import com.zendeno.classpath.ScriptListEntry;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class UrlSplittingPanel extends ProbeSettingsPanel
{
   /**
    * These constants are set as component names on the matching widgets in createRenderer.
    */
   public static final String EDIT_SCRIPTS_BUTTON = "editScriptsButton";
   public static final String FULL_QUERY_CHECKBOX = "fullQueryForEventsCheckBox";
   public static final String URL_SPLITTING_CHECKBOX = "urlSplittingCheckBox";

   private JCheckBox fullQueryCheckBox;
   /**
    * Offers one radio button per ResolverMode constant; commit stores the code of the selected
    * value as the splitting resolution.
    */
   private RadioButtonGroup<ResolverMode> resolverChooser;

   private JCheckBox urlSplitCheckBox;

   private JButton editScriptsButton;
   /**
    * Null until Edit Scripts is first clicked, then reused for every later opening.
    */
   private SplitScriptDialog resolverDialog;

   public UrlSplittingPanel(ProbeType probeType, ProbeTablePanel probes)
   {
      super(probeType, probes);
   }

   @Override
   protected void createRenderer()
   {
      super.createRenderer();

      fullQueryCheckBox = addComponent(new JCheckBox("Show full URLs in events"));
      fullQueryCheckBox.setName(FULL_QUERY_CHECKBOX);

      urlSplitCheckBox = addComponent(new JCheckBox("URL splitting in the call tree:"));
      urlSplitCheckBox.setName(URL_SPLITTING_CHECKBOX);

      // Buttons follow ResolverMode.values() order, PATH then SCRIPT.
      resolverChooser = new RadioButtonGroup<>(ResolverMode.values());
      for (JRadioButton button : resolverChooser.getButtons())
      {
         addComponent(button);
         CellFocusHandler.stopPropagationOnDisable(button);
      }

      editScriptsButton = addComponent(new JButton("Edit Scripts"));
      editScriptsButton.setName(EDIT_SCRIPTS_BUTTON);

      // The enabled state of this button comes instead from the SCRIPT radio button, through
      // wrapWithResolverMode in isSkinEnabled.
      CellFocusHandler.excludeFromDisable(editScriptsButton);
   }

   @Override
   protected void addFocusBehavior()
   {
      super.addFocusBehavior();

      // Needs editScriptsButton, which createRenderer assigns, so the super chain must call
      // createRenderer first.
      editScriptsButton.addActionListener(e -> openResolversDialog());
   }

   @Override
   protected String getColumnLayout()
   {
      // MigLayout column constraints: two columns sized to their content and a third that takes
      // the extra width.
      return "[][][grow]";
   }

   @Override
   protected JComponent isSkinEnabled()
   {
      JPanel panel = (JPanel)super.isSkinEnabled();

      // Starts a new row that spans all columns. It is indented by twice Dimens.CHECKBOX_WIDTH,
      // which puts it one checkbox width deeper than the URL splitting checkbox added next.
      panel.add(SwingLafUtils.bindEnabled(fullQueryCheckBox, getPrimaryComponent()), "newline 0, spanx, gapleft " + (2 * Dimens.CHECKBOX_WIDTH));

      panel.add(bindEnabled(urlSplitCheckBox), "newline, gapleft " + Dimens.CHECKBOX_WIDTH);
      // The PATH button sits in the next cell of the same row and is enabled together with
      // urlSplitCheckBox.
      panel.add(wrapWithUrlSplit(resolverChooser.labelOf(ResolverMode.PATH)));
      JRadioButton button = resolverChooser.labelOf(ResolverMode.SCRIPT);
      // "skip" leaves the first column empty, so the SCRIPT button lines up under the PATH button.
      panel.add(wrapWithUrlSplit(button), "newline, skip");
      // Enabled only through the SCRIPT radio button. "split 2" makes this cell share its space
      // with the help text group added next.
      panel.add(wrapWithResolverMode(editScriptsButton, ResolverMode.SCRIPT), "split 2");
      panel.add(new ComponentGroup("For a discussion on URL splitting, see the <a href=\"zendeno.probes\">help topic on probes</a>.", new JComponent[] {button, editScriptsButton}));

      return panel;
   }

   /**
    * Both helpers return their argument, so they can be used inline inside panel.add.
    */
   private <C extends JComponent> C wrapWithResolverMode(C component, ResolverMode mode)
   {
      return SwingLafUtils.bindEnabled(component, resolverChooser.labelOf(mode));
   }

   private <C extends JComponent> C wrapWithUrlSplit(C component)
   {
      return SwingLafUtils.bindEnabled(component, urlSplitCheckBox);
   }

   @Override
   protected void loadSettings()
   {
      super.loadSettings();

      RequestResolverConfig settings = getSettings();

      urlSplitCheckBox.setSelected(settings.isUrlSplitting());
      fullQueryCheckBox.setSelected(settings.isFullQuery());
      // fromCode maps the stored int to a constant: 1 gives PATH, 2 gives SCRIPT, and any other
      // value gives null.
      resolverChooser.setSelectedValue(ResolverMode.fromCode(settings.getSplittingResolution()));
   }

   @Override
   public void commit()
   {
      super.commit();

      RequestResolverConfig settings = getSettings();
      ProbeSettingsContext context = getProbeConf();

      // checkModified gets the widget value first and the stored value second, before the setter
      // overwrites it. If the order were swapped, the two values would always be equal. For
      // example, stored true with the box unchecked gives checkModified(false, true).
      context.checkModified(urlSplitCheckBox.isSelected(), settings.isUrlSplitting());
      settings.setUrlSplitting(urlSplitCheckBox.isSelected());

      context.checkModified(fullQueryCheckBox.isSelected(), settings.isFullQuery());
      settings.setFullQuery(fullQueryCheckBox.isSelected());

      // The same compare-then-set order is used here, with the int code: PATH is 1 and SCRIPT is
      // 2.
      context.checkModified(resolverChooser.getSelectedValue().getCode(), settings.getSplittingResolution());
      settings.setSplittingResolution(resolverChooser.getSelectedValue().getCode());

      // Also writes the SCRIPT selection into the "requestResolvers" script list, the same key
      // openResolversDialog edits. No checkModified call is made for this value.
      getProbeConfig().getScriptListConfig("requestResolvers").setSelectionFor(resolverChooser.getSelectionFor(ResolverMode.SCRIPT));
   }

   private RequestResolverConfig getSettings()
   {
      // Casts the probe definition, so this panel only works for probes whose definition is a
      // RequestResolverConfig.
      return (RequestResolverConfig)getProbeConfig().getProbeDefinition();
   }

   private void openResolversDialog()
   {
      // The owning window is only used when the dialog is created. Later openings keep the first
      // owner.
      Window window = AbstractConfigDialog.getOwningWindow(this);

      if (resolverDialog == null)
         resolverDialog = new SplitScriptDialog(window, (ProbeTablePanel)getParentPanel());

      ProbeConfig probeConfig = getProbeConfig();

      ScriptListEntry scriptList = probeConfig.getScriptListConfig("requestResolvers");
      // A fresh ScriptCall is built on each opening, using the frontend from the probe settings
      // context.
      ScriptCall descriptor = probeConfig.createScriptCall("requestResolvers", getProbeConf().getFrontend());

      // The script list and call are handed over on every opening, so the reused dialog always
      // shows the current config.
      resolverDialog.setScripts(scriptList, descriptor);
      resolverDialog.setVisible(true);

      // The result is read right after setVisible returns. A session starts only if the dialog was
      // not cancelled and getLayoutConstraints is true.
      if (!resolverDialog.isCancelled() && resolverDialog.getLayoutConstraints())
         getProbeConf().startSession();

   }

   /**
    * toString returns the radio button label, and getCode returns the int that is stored in
    * RequestResolverConfig.
    */
   public enum ResolverMode
   {
      PATH ("Request URI only", 1),
      SCRIPT ("Resolve with script:", 2);

      /**
       * Linear search over values(). It returns null when no constant has the code, for example 0
       * or 3.
       */
      public static ResolverMode fromCode(int code)
      {
         for (ResolverMode mode : values())
            if (mode.getCode() == code)
               return mode;

         return null;
      }

      private String label;
      private int code;

      ResolverMode(String label, int code)
      {
         this.label = label;
         this.code = code;
      }

      public int getCode()
      {
         return code;
      }

      @Override
      public String toString()
      {
         return label;
      }
   }
}
