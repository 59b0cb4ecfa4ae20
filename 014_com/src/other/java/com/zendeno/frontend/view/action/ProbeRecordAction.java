/*
 * Toggle action that starts and stops recording for one probe kind. On each toggle it looks up the
 * recorder for the probe's kind in the ProbeManager and sets its recording state. For each state
 * it also supplies a bookmark type, a label built from the probe's display name, and record or
 * stop icons in small and large sizes. The displayed names come from the probe definition: its
 * name as the title, its decapitalized display name for the on state and its type name for the off
 * state.
 */
package com.zendeno.frontend.view.action;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.util.StringUtils;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views2.ProbeManager;
import com.zendeno.frontend.viewselector.toolbar.RecordAction;
import com.zendeno.frontend.j.icons.Probe;
import com.zendeno.frontend.j.icons.TypedNode;

import javax.swing.Icon;

public class ProbeRecordAction extends RecordAction {
    private static final Icon recordIcon = IconLoader.load("record_probe_16.png");
    private static final Icon recordIconLarge = IconLoader.load("record_probe_24.png");
    private static final Icon stopIcon = IconLoader.load("stop_probe_16.png");
    private static final Icon stopIconLarge = IconLoader.load("stop_probe_24.png");

    private Probe definition;
    private ProbeManager probes;

    public ProbeRecordAction(Probe d, ProbeManager mgr) {
        // The base is built from the manager's configuration before any fields of this class are
        // assigned.
        super(mgr.getConf());
        definition = d;
        probes = mgr;

        // The probe's own icon is stored under "commonIcon", separate from the record and stop
        // icons returned below.
        putValue("commonIcon", d.getSmallIcon());
        // Runs after definition, probes and commonIcon are set, so any override it reaches can
        // already use them.
        initState();
    }

    protected void onToggled(boolean flag, CascadingFrame parent) {
        // The recorder is looked up by kind on every toggle rather than stored in a field.
        probes.getRecorder(definition.getKind()).setRecording(flag);
    }

    @Override
    protected BookmarkType createCommand(boolean flag) {
        // true maps to the start bookmark and false to the stop bookmark.
        return flag ? BookmarkType.RECORD_PROBE_START : BookmarkType.RECORD_PROBE_STOP;
    }

    @Override
    protected String getCommandLabel(boolean flag) {
        // For example, a display name of "File I/O" gives "Started File I/O recording" when flag
        // is true and "Stopped File I/O recording" when it is false.
        String title = definition.getDisplayName();
        if (flag)
            return "Started " + title + " recording";
        else
            return "Stopped " + title + " recording";
    }

    @Override
    protected Icon getSmallIcon() {
        // The unselected state shows record icons, while the selected-state getters below return
        // stop icons.
        return recordIcon;
    }

    @Override
    protected Icon getLargeIcon() {
        return recordIconLarge;
    }

    @Override
    protected Icon getSelectedSmallIcon() {
        return stopIcon;
    }

    @Override
    protected Icon getSelectedLargeIcon() {
        return stopIconLarge;
    }

    @Override
    public String getTitle() {
        return definition.getName();
    }

    protected String getOnName() {
        return StringUtils.decapitalize(definition.getDisplayName());
    }

    @Override
    protected String getOffName() {
        return definition.getTypeName();
    }

    // typed probes get a " Probe" suffix
    protected String getQualifier() {
        return definition instanceof TypedNode ? " Probe" : "";
    }
}
