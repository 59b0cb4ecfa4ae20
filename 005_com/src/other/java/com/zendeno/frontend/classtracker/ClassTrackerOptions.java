/*
 * Options dialog for the class tracker that edits the tracked classes and packages, the object
 * scope and the liveness mode. setActive(true) loads all three from the session's
 * ClassTrackerSettings, and accept writes them back and saves the configuration asynchronously.
 * isChanged tells the caller whether scope or liveness differ from the stored values, which
 * ClassTrackerView.showOptions uses to discard recorded series.
 */
package com.zendeno.frontend.classtracker;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.HelpLabel;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.b.liveness.LivenessChooser;
import com.zendeno.frontend.table.bar.TitledActionPanel;
import com.zendeno.frontend.allocation2.Messages2;
import com.zendeno.settings.ClassTrackerSettings;
import com.zendeno.config.ConfigManager;
import com.zendeno.views.options.ObjectScope;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ClassTrackerOptions extends TitledActionPanel {
  private static final int WIDTH = 350;
  private static final int HEIGHT = 400;

  private ClassFeedChooser feedChooser;
  private EnumRadioButtonGroup<ObjectScope> scopeSelector;
  private LivenessChooser livenessPanel;
  /**
   * True after accept only when scope or liveness changed; edits to the selection list alone leave
   * it false.
   */
  private boolean changed;

  public ClassTrackerOptions(FrontendContext view) {
    super(view, Messages2.getMessage("class.tracker.options.title"));
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    // The scope radio buttons only toggle the liveness chooser; other events go to the base panel.
    if (scopeSelector.isButtonSource(src)) {
      updateLivenessEnabled();
    }
    else super.actionPerformed(evt);
  }

  protected FrontendContext getFrontend() {
    // Calls super.getViewHolder on purpose: the getViewHolder override below delegates back to
    // this method, so calling that override here would recurse.
    return (FrontendContext) super.getViewHolder();
  }

  @Override
  public void setActive(boolean active) {
    if (active) {
      ClassTrackerSettings settings = getTrackerSettings();
      // The stored values are loaded before super.setActive, so the dialog opens with the current
      // settings, and changed is reset so a previous accept does not carry over.
      scopeSelector.setSelected(settings.getObjectScope());
      livenessPanel.setSelected(settings.getLiveness());
      feedChooser.setItems(settings.getSelections());

      scopeSelector.setEnabledState(true);
      updateLivenessEnabled();
      changed = false;
    }
    super.setActive(active);
  }

  public boolean isChanged() {
    return changed;
  }

  @Override
  protected int getBaseWidth() {
    return WIDTH;
  }

  @Override
  protected int getBaseHeight() {
    return HEIGHT;
  }

  @Override
  protected void createControls() {
    super.createControls();
    // super.createControls runs first. The feed chooser takes the session panel as class source
    // and the recording flag as of creation, and the scope choices are limited to all objects and
    // recorded objects.
    feedChooser = new ClassFeedChooser(getDialogParent(), getFrontendContext().getSessionPanel(),
                                       getFrontendContext().getSessionPanel().isRecording());

    scopeSelector = new EnumRadioButtonGroup<>(new ObjectScope[]{ObjectScope.ALL_OBJECTS, ObjectScope.RECORDED_OBJECTS});
    livenessPanel = new LivenessChooser();
  }

  @Override
  protected void bindEvents() {
    super.bindEvents();
    scopeSelector.addActionListener(this);
  }

  @Override
  protected JComponent createContent() {
    // The feed chooser fills the growing first row, with the scope panel below it.
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[grow][]"));
    panel.add(feedChooser, "grow");

    panel.add(createScopePanel(), "growx");
    return panel;
  }

  private JPanel createScopePanel() {
    // Two columns, with captions on the left and controls on the right; wrap starts a new row
    // after each pair.
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap",
                                            "[][grow]"));

    panel.add(new JLabel(Messages2.getMessage("objects.label")));

    JPanel butPanel = new JPanel(new MigLayout("insets 0", "[nogrid]"));
    scopeSelector.addTo(butPanel);
    butPanel.add(new HelpLabel(Messages2.buildHtmlMessage("class.tracker.object.scope",
                                                               "Both the \"{0}\" and the \"{1}\" views have a \"{2}\" " +
                                                               "action in the context menu that lets you conveniently add " +
                                                               "selected classes to the class tracker.")
                                   .format(ObjectScope.ALL_OBJECTS, ObjectScope.RECORDED_OBJECTS,
                                           Messages2.getMessage("add.to.class.tracker.action")),
                               (JComponent[]) scopeSelector.getButtons().toArray(new JComponent[0])));
    panel.add(butPanel);

    panel.add(new JLabel(Messages2.getMessage("liveness.mode.label")));
    livenessPanel.addTo(panel);
    return panel;
  }

  @Override
  protected String getTooltip() {
    return Messages2.getMessage("select.tracked.classes.or.packages.label");
  }

  @Override
  protected boolean accept() {
    // Nothing is written when no item is selected; accept returns false after the message.
    if (feedChooser.getSelectedCount() == 0) {
      DialogUtil.showMessage(getDialogParent(), Messages2.getMessage("select.one.class.or.package.alert"), null, 2);
      return false;
    }
    ClassTrackerSettings settings = getTrackerSettings();
    // changed must be computed before the setters below overwrite the stored values it compares
    // against.
    changed = settings.getObjectScope() != scopeSelector.getSelected() ||
              settings.getLiveness() != livenessPanel.getSelected();
    settings.setObjectScope(scopeSelector.getSelected());
    settings.setSelections(feedChooser.getSelectedItems());
    settings.setLiveness(livenessPanel.getSelected());
    ConfigManager.getInstance().saveAsync();

    return true;
  }

  private void updateLivenessEnabled() {
    // Liveness applies only to recorded objects, so the chooser is enabled just for that scope.
    livenessPanel.setEnabled(scopeSelector.getSelected() == ObjectScope.RECORDED_OBJECTS);
  }

  private ClassTrackerSettings getTrackerSettings() {
    return getFrontend().getSessionConf().getTrackerSettings();
  }

  @Override
  protected ActiveViewHolder getViewHolder() {
    return getFrontend();
  }

}
