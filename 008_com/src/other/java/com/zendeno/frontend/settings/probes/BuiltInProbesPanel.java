/*
 * Settings page that lists every built-in probe type with its status for the current session.
 * reload clears the list and fills it with one ProbeStatus per ProbeType, taken from the session's
 * map by agent class name or created fresh when absent. commit pushes the list's edits back
 * through applyChanges.
 */
package com.zendeno.frontend.settings.probes;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.settings.ProbePanelBase;
import com.zendeno.model.ProbeType;
import com.zendeno.model.custom.ProbeStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * @view <b>JEE &amp; Probes: Built-In Probes</b>
 */
public class BuiltInProbesPanel extends ProbePanelBase {
    /**
     * Help id that layoutPanel attaches to this page.
     */
    public static final String BUILT_IN_KEY = "zendeno.sessions.probes.builtin";

    private ProbeListPanel probeList;

    public BuiltInProbesPanel(ProbesSettingsPanel settings) {
        super(settings);
        
        createProbeList();
        layoutPanel();
    }

    public ProbeListPanel getProbeList() {
        return probeList;
    }

    @Override
    protected void reload() {
        super.reload();

        probeList.reset();
        
        Map<String, ProbeStatus> settingsMap = getSettingsPanel().getSession().getProbeStatuses();
        List<ProbeStatus> statuses = new ArrayList<ProbeStatus>();
        // One entry per ProbeType in enum order, so the list also shows types the session map has
        // never stored. A type missing from the map gets a new ProbeStatus built with true, and
        // that status is not put into the map here.
        for (ProbeType type : ProbeType.values()) {
            String className = type.getAgentClassName();
            ProbeStatus status = settingsMap.get(className);
            if (status == null) {
                status = new ProbeStatus(className, true);
            }
            statuses.add(status);
        }
        probeList.setElements(statuses);
    }

    private void createProbeList() {
        probeList = new ProbeListPanel(this);
    }
    
    private void layoutPanel() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));

        add(new JLabel("Available built-in probes:"));
        add(probeList, "grow");

        GuiHelper.enableHelp(this, BUILT_IN_KEY);
    }
    
    @Override
    protected boolean commit() {
        // Returns true whatever applyChanges does.
        probeList.applyChanges();
        return true;
    }
}
