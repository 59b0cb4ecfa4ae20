/*
 * Shows and edits the editor's EditorSettings: auto-popup after a dot and its delay, popup height,
 * which problem severities are displayed, use of online Javadoc, plus a JDK panel built by the
 * editor model. Each time the dialog is made visible, the controls are reloaded from the current
 * settings, so values from an earlier showing that were never applied are replaced. applySettings
 * writes the controls back, saves, and notifies the change listener only when the JDK panel
 * reports a change. The delay label and spinner are enabled only while the auto-popup box is
 * checked.
 */
package com.zaldevex.editor;

import com.sylanex.util.SettingsChangeListener;
import com.zaldevex.editor.jdk.JdkSettingsPanel;
import com.zaldevex.editor.settings.EditorSettings;
import com.zaldevex.editor.settings.JdkInfo;
import com.zaldevex.editor.settings.ProblemSeverity;
import com.welneria.framework.gui.BaseFrame;
import com.sylanex.widgets.EnumCheckBoxGroup;
import com.welneria.framework.gui.BaseDialog;
import com.sylanex.widgets.ScreenUtils;
import com.welneria.framework.gui.AbstractDialog;
import com.sylanex.widgets.WrappedLabel;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog for editor settings management.
 */
public class EditorSettingsDialog<J extends JdkInfo> extends AbstractDialog {

  public static <J extends JdkInfo> EditorSettingsDialog create(Window parent, CodeEditor2<?, J> editorModel,
                                                                SettingsChangeListener changeListener,
                                                                String title) {
    // Any parent that is not a BaseFrame is cast to BaseDialog, so the parent must be one of these
    // two types.
    if (parent instanceof BaseFrame) {
      return new EditorSettingsDialog<J>((BaseFrame)parent, editorModel, changeListener, title);
    } else {
      return new EditorSettingsDialog<J>((BaseDialog)parent, editorModel, changeListener, title);
    }
  }

  private EditorSettingsDialog(BaseFrame parent, CodeEditor2<?, J> editorModel, SettingsChangeListener changeListener,
                               String title) {
    super(parent);
    setup(editorModel, changeListener, title);
  }

  private EditorSettingsDialog(BaseDialog parent, CodeEditor2<?, J> editorModel, SettingsChangeListener changeListener,
                               String title) {
    super(parent);
    setup(editorModel, changeListener, title);
  }

  private void setup(CodeEditor2<?, J> editorModel, SettingsChangeListener changeListener, String title) {
    // The fields are assigned before initDialog because initContent reads editorModel and
    // getDialogTitle reads title.
    this.editorModel = editorModel;
    this.changeListener = changeListener;
    this.title = title;

    initDialog();
  }

  /**
   * {@inheritDoc}
   */
  public void actionPerformed(ActionEvent e) {
    // Only the auto-popup checkbox is routed here; other sources, such as the dialog buttons, go
    // to the base dialog.
    if (e.getSource() == popupAfterDotBox) {
      updateDelayEnabled();
    } else {
      super.actionPerformed(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  protected String getDialogTitle() {
    return title;
  }

  /**
   * {@inheritDoc}
   */
  protected String getDialogName() {
    return "Java Editor Settings";
  }

  /**
   * {@inheritDoc}
   */
  protected void initContent() {
    super.initContent();

    popupAfterDotBox = new JCheckBox("Auto-popup code completion after dot");
    delayLabel = new JLabel("Delay:");
    // Delay from 0 to 9999 ms in steps of 100; the initial 0 is overwritten from the settings in
    // setVisible.
    delaySpinner = new JSpinner(new SpinnerNumberModel(0, 0, 9999, 100));
    ((JSpinner.DefaultEditor)delaySpinner.getEditor()).getTextField().setColumns(4);

    // Popup height from 0 to 99 entries.
    popupHeightSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
    ((JSpinner.DefaultEditor)popupHeightSpinner.getEditor()).getTextField().setColumns(2);

    // Depends on editorModel, which setup assigns before this runs.
    settingsPanel = editorModel.createJdkPanel(this);
    problemsPanel = new EnumCheckBoxGroup<ProblemSeverity>(ProblemSeverity.values());
    useOnlineDocsBox = new JCheckBox("Use online documentation");
  }

  /**
   * {@inheritDoc}
   */
  protected void initListeners() {
    super.initListeners();
    popupAfterDotBox.addActionListener(this);
  }

  @Override
  protected JComponent createContent() {
    // One column filling the width; each section is wrapped onto its own row.
    JPanel panel = new JPanel(new MigLayout("insets 0", "[grow, fill]"));

    panel.add(createCompletionPanel(), "wrap");
    panel.add(createProblemsPanel(), "wrap");
    panel.add(createJavadocPanel(), "wrap");
    
    panel.add(settingsPanel, "wrap");

    return panel;
  }

  private JPanel createCompletionPanel() {
    // Rows: no gap between the checkbox and the delay row, then a paragraph gap before the height
    // row.
    JPanel panel = new JPanel(new MigLayout("insets 3, wrap", "[][]", "[]0[]para[]"));

    panel.add(popupAfterDotBox, "spanx");

    panel.add(delayLabel, "gapleft " + GAP);
    // "split" keeps the spinner and its "ms" label in a single cell.
    panel.add(delaySpinner, "split");
    panel.add(ScreenUtils.wrapWithLabel(new JLabel("ms"), delaySpinner), "wrap");

    panel.add(new JLabel("Popup height:"));
    panel.add(popupHeightSpinner, "split");
    panel.add(new JLabel("entries"), "wrap");

    panel.setBorder(BorderFactory.createTitledBorder("Code Completion Popup Settings"));
    return panel;
  }

  private JPanel createProblemsPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 3, wrap", "[]"));

    // Adds one checkbox per ProblemSeverity value.
    problemsPanel.addTo(panel);

    panel.setBorder(BorderFactory.createTitledBorder("Display Code Problems"));
    return panel;
  }

  private JPanel createJavadocPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 3, wrap", "[grow]"));

    panel.add(useOnlineDocsBox);
    panel.add(new WrappedLabel("If you use Internet Explorer, you can eliminate script warnings by selecting this option."),
        "growx, gapleft" + GAP);

    panel.setBorder(BorderFactory.createTitledBorder("Javadoc Settings"));
    return panel;
  }

  /**
   * {@inheritDoc}
   */
  protected int getDefaultHeight() {
    return DEFAULT_HEIGHT;
  }

  /**
   * {@inheritDoc}
   */
  protected int getDefaultWidth() {
    return -1;
  }

  /**
   * {@inheritDoc}
   */
  public void setVisible(boolean b) {
    if (b) {
      // Reloading on every showing discards unapplied edits from the previous time the dialog was
      // open.
      settingsPanel.load();

      EditorSettings settings = editorModel.getSettings();
      popupAfterDotBox.setSelected(settings.isAutoPopup());
      delaySpinner.setValue(settings.getPopupDelay());
      popupHeightSpinner.setValue(settings.getPopupHeight());
      problemsPanel.setValue(settings.getProblemSeverity());
      useOnlineDocsBox.setSelected(settings.isUseOnlineDocs());

      // Needed because setSelected does not fire an ActionEvent, so actionPerformed would not
      // resync the delay controls.
      updateDelayEnabled();
    }

    super.setVisible(b);
  }

  /**
   * {@inheritDoc}
   */
  protected void applySettings() {
    // The listener is told only about JDK panel changes, and it runs before the other settings are
    // written and saved.
    if (settingsPanel.isModified() && changeListener != null) {
      changeListener.settingsChanged();
    }
    
    EditorSettings settings = editorModel.getSettings();
    settings.setAutoPopup(popupAfterDotBox.isSelected());
    // Both spinner models were built with int values, so getValue returns an Integer.
    settings.setPopupDelay((Integer)delaySpinner.getValue());
    settings.setPopupHeight((Integer)popupHeightSpinner.getValue());
    settings.setProblemSeverity(problemsPanel.getValue());
    settings.setUseOnlineDocs(useOnlineDocsBox.isSelected());

    // Persists all values written above before the base dialog finishes applying.
    editorModel.getSettings().save();

    super.applySettings();
  }

  private void updateDelayEnabled() {
    // The delay has an effect only with auto-popup on, so the label and spinner are disabled
    // together otherwise.
    boolean enabled = popupAfterDotBox.isSelected();
    delayLabel.setEnabled(enabled);
    delaySpinner.setEnabled(enabled);
  }

  /**
   * Fixed default height; getDefaultWidth returns -1 instead of a width.
   */
  private static final int DEFAULT_HEIGHT = 600;

  private CodeEditor2<?, J> editorModel;
  private SettingsChangeListener changeListener;
  private String title;

  private JdkSettingsPanel settingsPanel;
  private JCheckBox useOnlineDocsBox;
  private JCheckBox popupAfterDotBox;
  private JLabel delayLabel;
  private JSpinner delaySpinner;
  private JSpinner popupHeightSpinner;

  private EnumCheckBoxGroup<ProblemSeverity> problemsPanel;
}
