/*
 * Record action that starts and stops recording for a single probe in a ProbesSection. The base
 * class drives the toggle: it calls setRecording and asks for bookmark types, descriptions and
 * icons for the current state. setRecording forwards to the section's handler for this probe's id.
 * Action, toolbar and description texts come from ProbeMessages, with the probe name, or the type
 * name for toolbar texts, inserted as argument 0.
 */
package com.zendeno.frontend.view.probes.actions;

import com.welneria.framework.listener.ListUtil;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.sections.ProbesSection;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;

import javax.swing.Icon;

public class ProbeHandler2 extends CommonNamedRecordingAction {

  public static final Icon recordIcon = DialogUtil.loadIcon("record_probe_16.png");

  private static final Icon recordIcon24 = DialogUtil.loadIcon("record_probe_24.png");
  private static final Icon stopIcon = DialogUtil.loadIcon("stop_probe_16.png");
  private static final Icon stopIcon24 = DialogUtil.loadIcon("stop_probe_24.png");

  public static String getProbeName(ProbeModel probe) {
    return probe.getProbeName();
  }

  private ProbeModel probe;
  private ProbesSection session;

  public ProbeHandler2(ProbeModel probe, ProbesSection session) {
    super(session.getContext());
    this.probe = probe;
    this.session = session;
    putValue("commonIcon", probe.getEnabledIcon());
    // init runs last, after probe, session and the commonIcon value are set, so anything it reads
    // from them is already in place.
    init();
  }

  @Override
  protected void setRecording(boolean recording) {
    // The handler is looked up by probe id on each call, so the section must hold a handler for
    // that id.
    session.getProbeHandler(probe.getId()).setRecording(recording);
  }

  @Override
  protected BookmarkType getRecordType(boolean recording) {
    // true gives RECORD_PROBE_START, false gives RECORD_PROBE_STOP.
    return recording ? BookmarkType.RECORD_PROBE_START : BookmarkType.RECORD_PROBE_STOP;
  }

  @Override
  protected String getDescription(boolean recording) {
    String name = probe.getName();
    if (recording) {
      // The probe's name fills placeholder 0 of the started or stopped message.
      return ProbeMessages.getString("started.0.recording.description", new Object[]{name});
    }
    return ProbeMessages.getString("stopped.0.recording.description", new Object[]{name});
  }

  /**
   * Icon mapping: the 16-pixel record icon is the normal icon and the 24-pixel record icon the
   * pressed one. The 16- and 24-pixel stop icons serve as the disabled and selected icons.
   */
  @Override
  protected Icon getIcon() {
    return recordIcon;
  }

  @Override
  protected Icon getPressedIcon() {
    return recordIcon24;
  }

  @Override
  protected Icon getDisabledIcon() {
    return stopIcon;
  }

  @Override
  protected Icon getSelectedIcon() {
    return stopIcon24;
  }

  @Override
  public String getName() {
    return getProbeName(probe);
  }

  @Override
  protected String showStoppedState() {
    String name = probe.getName();
    // Falls back to getProbeName when the probe's name is null.
    return name != null ? name : probe.getProbeName();
  }

  @Override
  public String getActionText() {
    // Action and stop-action texts capitalize each word of the name, toolbar texts use the type
    // name, and description texts decapitalize the name.
    return ProbeMessages.getString("record.probe.0.action", new Object[]{ListUtil.capitalizeWords(probe.getName())});
  }

  @Override
  protected String getToolbarText() {
    return ProbeMessages.getString("record.probe.0.toolbar", new Object[]{ListUtil.capitalizeWords(probe.getTypeName())});
  }

  @Override
  protected String getDescriptionText() {
    return ProbeMessages.getString("record.probe.0.description.1", new Object[]{ListUtil.decapitalize(probe.getName())});
  }

  @Override
  public String getStopActionText() {
    return ProbeMessages.getString("stop.probe.0.action", new Object[]{ListUtil.capitalizeWords(probe.getName())});
  }

  @Override
  protected String getStopToolbarText() {
    return ProbeMessages.getString("stop.probe.0.toolbar", new Object[]{ListUtil.capitalizeWords(probe.getTypeName())});
  }

  @Override
  protected String getStopDescriptionText() {
    return ProbeMessages.getString("stop.probe.0.description.1", new Object[]{ListUtil.decapitalize(probe.getName())});
  }

}
