/*
 * createControls builds the six built-in checkboxes and one ProbeSelectionList per category, and
 * createContent lays them out. readItem fills the controls from the profile's action key list, and
 * writeItem rebuilds that list from them. Every change runs through contentChanged, which marks
 * the editor modified and re-estimates the recording overhead into the progress bar. The CPU box
 * enables the call tracer box, and checking CPU and allocation recording together shows a
 * suppressible warning.
 */
package com.zendeno.frontend.recordingprofiles;

import com.welneria.framework.gui.items.editor.ItemEditorPanel;
import com.welneria.framework.gui.items.editor.ItemOwner;
import com.zendeno.core.Probe;
import com.zendeno.settings3.ProfileFilter;
import com.zendeno.settings3.Feature;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.OverheadEstimator;
import com.zendeno.settings.ProbeCategory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

/**
 * Editor for one recording profile: fixed checkboxes for the built-in recordings plus one probe
 * selection list per ProbeCategory; all of them are stored as a single list of probe names.
 */
public class RecordingProfilePanel extends ItemEditorPanel<ProfileFilter> {
    /**
     * These constants serve as component names, and all but MEMORY are also the stored action
     * keys. The memory box is stored under "alloc", and the custom probes box under the name of
     * Probe.ALL_CUSTOM.
     */
    public static final String CPU              = "cpu";
    public static final String CALL_TRACER      = "callTracer";
    public static final String MEMORY           = "memory";
    public static final String MONITORS         = "monitors";
    public static final String COMPLEXITY       = "complexity";
    public static final String CUSTOM_PROBES    = "customProbes";


    private JCheckBox cpuBox;
    private JCheckBox callTracerBox;
    private JCheckBox memoryBox;
    private JCheckBox monitorsBox;
    private JCheckBox complexityBox;
    private JCheckBox customProbesBox;

    private JProgressBar progressBar;

    /**
     * EnumMap iterates in enum declaration order, so layout, reading and writing visit the
     * categories in the same order.
     */
    private EnumMap<ProbeCategory, ProbeSelectionList> probeLists = new EnumMap<ProbeCategory, ProbeSelectionList>(ProbeCategory.class);


    public RecordingProfilePanel(RecordingProfileList list) {
        super(list);
    }


    protected int getIndent() {
        return 32;
    }

    protected RecordingProfileList getProfileList() {
        return (RecordingProfileList)super.getOwner();
    }


    protected void createControls() {
        super.createControls();

        cpuBox = register(new JCheckBox(FrontendMessages.getMessage("cpu.data.checkbox")));
        cpuBox.setName(CPU);
        callTracerBox = register(new JCheckBox(FrontendMessages.getMessage("call.tracer.checkbox")));
        callTracerBox.setName(CALL_TRACER);
        memoryBox = register(new JCheckBox(FrontendMessages.getMessage("allocation.call.stacks.checkbox")));
        memoryBox.setName(MEMORY);
        monitorsBox = register(new JCheckBox(FrontendMessages.getMessage("monitor.recording.checkbox")));
        monitorsBox.setName(MONITORS);
        complexityBox = register(new JCheckBox(FrontendMessages.getMessage("complexity.data.checkbox")));
        complexityBox.setName(COMPLEXITY);
        customProbesBox = register(new JCheckBox(FrontendMessages.getMessage("custom.probes.checkbox")));
        customProbesBox.setName(CUSTOM_PROBES);

        // One list per category, each reporting its changes back to this panel.
        for (ProbeCategory type : ProbeCategory.values())
            probeLists.put(type, new ProbeSelectionList(type, this));

        progressBar = new JProgressBar();
    }

    protected void contentChanged() {
        markModified();

        updateProgressBar();

        super.contentChanged();
    }

    private void updateProgressBar() {
        // The estimate is made from the current item. Values outside the bar's range are clamped
        // by its model; with the default 0 to 100 range, an estimate of 150 shows as 100.
        int overhead = OverheadEstimator.estimate(getItem()).getPercentage();
        progressBar.setValue(overhead);
    }

    protected void addListeners() {
        super.addListeners();

        // One listener is shared by all six boxes. Only clicks on the CPU or allocation box can
        // raise the warning.
        ActionListener modifiedListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                contentChanged();

                Object source = e.getSource();

                if (source == cpuBox || source == memoryBox)
                    warnDiscouragedCombination();
            }
        };

        cpuBox.addActionListener(modifiedListener);
        callTracerBox.addActionListener(modifiedListener);
        memoryBox.addActionListener(modifiedListener);
        monitorsBox.addActionListener(modifiedListener);
        complexityBox.addActionListener(modifiedListener);
        customProbesBox.addActionListener(modifiedListener);

        // Toggling CPU only enables or disables the call tracer box; its checked state is left
        // alone. A disabled but checked call tracer box is still written by writeItem.
        cpuBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateCallTracerEnabled();
            }
        });
    }

    private void warnDiscouragedCombination() {
        // The warning fires only when both are checked, for example when CPU is ticked while
        // allocation is already selected.
        if (memoryBox.isSelected() && cpuBox.isSelected()) {
            DialogUtil.showSuppressibleMessage(this, FrontendMessages.getMessage("discouraged.combination.of.recordings.alert"),
                    FrontendMessages.getText("discouraged.combination.of.recordings.alert",
                            "Recording CPU and allocation call stack data at the same time is not recommended.\nAllocation call stack recording distorts CPU measurements."),
                    2, Feature.CPU_ALLOC_WARNING);
            // After the message, the profile being edited is selected again in the owning list.
            getProfileList().selectItem((ProfileFilter)getItem());
        }
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0 10 0 3", "[grow]", "[]0"));
        register(panel);

        // The sgx groups give cells in the same column one shared width: CPU with allocation, call
        // tracer with monitors, and complexity with custom probes.
        panel.add(cpuBox, "split, sgx col1");
        panel.add(callTracerBox,  "sgx col2");
        panel.add(complexityBox,  "sgx col3");
        panel.add(memoryBox, "newline, split, sgx col1");
        panel.add(monitorsBox,  "split, sgx col2");
        panel.add(customProbesBox,  "sgx col3");

        for (ProbeCategory type : ProbeCategory.values()) {
            // Each category gets a new row after an unrelated gap. All labels share one width
            // group, so the lists line up.
            panel.add(register(new JLabel(type.getDisplayName())), "split, sgx probeLabel, newline unrel");
            panel.add(register(probeLists.get(type)));
        }

        panel.add(register(new JLabel(FrontendMessages.getMessage("recording.overhead.label"))), "split, newline para");
        panel.add(progressBar, "gap 10 10, growx, wrap unrel");

        return panel;
    }

    @Override
    protected void readItem() {
        super.readItem();

        loadCheckBox(cpuBox, CPU);
        loadCheckBox(callTracerBox, CALL_TRACER);
        // Allocation data is stored under "alloc", not under the MEMORY constant.
        loadCheckBox(memoryBox, "alloc");
        loadCheckBox(monitorsBox, MONITORS);
        loadCheckBox(complexityBox, COMPLEXITY);
        loadCheckBox(customProbesBox, Probe.ALL_CUSTOM.getName());

        // The same full key list goes to every category list, and each one keeps only its own
        // category's probes.
        List<String> selectedProbeNames = getItem().getActionKeys();
        for (ProbeSelectionList probeSelectionList : probeLists.values())
            probeSelectionList.selectByNames(selectedProbeNames);

        // setSelected fires no action events, so the overhead bar and the call tracer enabled
        // state are refreshed by hand here.
        updateProgressBar();

        updateCallTracerEnabled();
    }

    private void updateCallTracerEnabled() {
        boolean cpuEnabled = cpuBox.isSelected();
        callTracerBox.setEnabled(cpuEnabled);
    }

    private void loadCheckBox(JCheckBox checkBox, String value) {
        checkBox.setSelected(getItem().containsActionKey(value));
    }

    @Override
    protected void writeItem() {
        super.writeItem();

        // The list is rebuilt from scratch: built-in keys come first in fixed order, then probe
        // names in category order. With CPU and allocation checked and one probe P selected, the
        // result is ["cpu", "alloc", P].
        List<String> probes = new ArrayList<String>();

        addIfSelected(cpuBox, CPU, probes);
        addIfSelected(callTracerBox, CALL_TRACER, probes);
        addIfSelected(memoryBox, "alloc", probes);
        addIfSelected(monitorsBox, MONITORS, probes);
        addIfSelected(complexityBox, COMPLEXITY, probes);
        addIfSelected(customProbesBox, Probe.ALL_CUSTOM.getName(), probes);

        // Each list appends its selected names to the same list.
        for (ProbeSelectionList probeList : probeLists.values())
            probeList.collectNames(probes);

        getItem().setActionKeys(probes);
    }

    private void addIfSelected(JCheckBox checkBox, String value, List<String> list) {
        if (checkBox.isSelected())
            list.add(value);
    }

    @Override
    protected ItemOwner getOwner() {
        // The owner is the profile list passed to the constructor.
        return getProfileList();
    }
}
