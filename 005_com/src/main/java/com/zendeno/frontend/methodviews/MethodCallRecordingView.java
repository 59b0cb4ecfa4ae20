/*
 * A settings page that edits how one session records method calls. When activated it copies values
 * from the owner's session config into Swing controls, and when changes are applied it writes them
 * back. Construction builds the controls, stacks three panels (recording type, common sampling
 * options, line numbers), then ties the enabled state of option controls to the recording-type
 * radio buttons. onActivate and applyChanges handle the same settings one by one. The user-init
 * checkbox takes part in layout, loading and saving only when the owner is the default session.
 */
package com.zendeno.frontend.methodviews;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.HelpLabels;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.RecordingModePanels;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.frontend.panels.SettingsView;
import com.zendeno.frontend.panels.TooltipStyle;
import com.zendeno.frontend.DialogUtil;

import java.awt.EventQueue;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class MethodCallRecordingView extends SettingsView
{
    /**
     * Loaded once per class and shown next to the recording-mode description at the top of the
     * type panel.
     */
    private static final Icon warningIcon=DialogUtil.loadIcon("warning_triangle_24.png");

    /**
     * Component names that createCheckBoxes and createRecordingTypePanel pass to setName. They are
     * public, so code outside this class can refer to the same names.
     */
    public final static String sampleUnmountedCheckBoxName="sampleUnmountedVirtualThreads";
    public final static String asyncNativeSamplingCheckBoxName ="asyncNativeSamplingCheckBox";
    public final static String asyncBufferSpinnerName="asyncBufferPercentageSpinner";
    public final static String samplingFrequencySpinnerName="samplingFrequencySpinner";
    public final static String samplingNoFiltersCheckBoxName="samplingNoFiltersCheckBox";
    public final static String lineNumbersCheckBoxName ="lineNumbersCheckBox";
    public final static String userInitCheckBoxName ="userInitRequiredCheckBox";
    public final static String methodTypePanelName="methodCallRecordingTypePanel";

    /**
     * Resolved once at class initialization from the message bundle and returned unchanged by
     * getTitle.
     */
    public final static String title=FrontendMessages.getMessage("method.call.recording.view.title");

    /**
     * The leading space separates the unit label from the sampling frequency spinner it follows.
     */
    private static final String MS_SUFFIX=" ms";

    /**
     * Holds one radio button per MethodCallRecordingType constant. Its selection is the value
     * saved by applyChanges, and its buttons drive the enabled states set up in setupBindings.
     */
    private EnumRadioButtonGroup<MethodCallRecordingType> typeModel;

    private JCheckBox sampleUnmountedCheckBox;
    private JCheckBox asyncNativeSamplingCheckBox;
    private JSpinner asyncBufferSpinner;
    private JSpinner samplingFrequencySpinner;
    private JCheckBox samplingNoFiltersCheckBox;
    private JCheckBox lineNumbersCheckBox;
    private JCheckBox userInitCheckBox;
    /**
     * Kept in a field only so that invalidate can reach the type panel after layout.
     */
    private JPanel methodTypePanel;

    public MethodCallRecordingView(SettingsHost owner)
    {
        super(owner);
        // Must follow super(owner), because building the type panel calls
        // getOwner().isDefaultSession() to decide whether to add the user-init checkbox.
        initComponents();
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    protected boolean applyChanges()
    {
        // For each setting, checkModified compares the control's value with the stored value
        // before the setter overwrites it. Swapping the two calls would always compare equal
        // values. The method always returns true, since nothing here rejects input.
        SessionConfig2 sessionConf=getOwner().getSessionConf();

        MethodCallRecordingType recordingType=typeModel.getSelected();
        checkModified(recordingType,sessionConf.getMethodCallRecordingType());
        sessionConf.setMethodCallRecordingType(recordingType);

        boolean sampleUnmounted=sampleUnmountedCheckBox.isSelected();
        checkModified(sampleUnmounted,sessionConf.isSampleUnmountedVirtualThreads());
        sessionConf.setSampleUnmountedVirtualThreads(sampleUnmounted);

        boolean nativeSampling = asyncNativeSamplingCheckBox.isSelected();
        checkModified(nativeSampling,sessionConf.isAsyncNativeSampling());
        sessionConf.setAsyncNativeSampling(nativeSampling);

        // The cast expects the spinner to hold an Integer. A value of any other type would throw a
        // ClassCastException.
        int bufferPercentage=(Integer)SwingLafUtils.getSpinnerValue(asyncBufferSpinner);
        checkModified(bufferPercentage,sessionConf.getAsyncBufferPercentage());
        sessionConf.setAsyncBufferPercentage(bufferPercentage);

        int frequency=(Integer)SwingLafUtils.getSpinnerValue(samplingFrequencySpinner);
        checkModified(frequency,sessionConf.getSamplingFrequency());
        sessionConf.setSamplingFrequency(frequency);

        boolean noFilters = samplingNoFiltersCheckBox.isSelected();
        checkModified(noFilters,sessionConf.isSamplingNoFilters());
        sessionConf.setSamplingNoFilters(noFilters);

        checkModified(lineNumbersCheckBox.isSelected(), sessionConf.isRecordLineNumbers());
        sessionConf.setRecordLineNumbers(lineNumbersCheckBox.isSelected());

        // Matches the layout, which adds the user-init box only for the default session. For any
        // other session the stored flag is left as it is.
        if(getOwner().isDefaultSession())
        {
            checkModified(userInitCheckBox.isSelected(), sessionConf.isUserInitRequired());
            sessionConf.setUserInitRequired(userInitCheckBox.isSelected());
        }

        return true;
    }

    @Override
    public void onActivate()
    {
        // Overwrites whatever the controls currently show, so edits that were not applied are lost
        // on reactivation.
        SessionConfig2 sessionConf=getOwner().getSessionConf();

        typeModel.setSelected(sessionConf.getMethodCallRecordingType());
        samplingFrequencySpinner.setValue(sessionConf.getSamplingFrequency());
        samplingNoFiltersCheckBox.setSelected(sessionConf.isSamplingNoFilters());

        sampleUnmountedCheckBox.setSelected(sessionConf.isSampleUnmountedVirtualThreads());
        asyncNativeSamplingCheckBox.setSelected(sessionConf.isAsyncNativeSampling());
        asyncBufferSpinner.setValue(sessionConf.getAsyncBufferPercentage());
        lineNumbersCheckBox.setSelected(sessionConf.isRecordLineNumbers());        
        // For sessions other than the default one, the box is neither shown nor loaded.
        if(getOwner().isDefaultSession()) userInitCheckBox.setSelected(sessionConf.isUserInitRequired());
    }

    /**
     * Returns the current radio selection, which can differ from the session config until
     * applyChanges runs.
     */
    public MethodCallRecordingType getRecordingType()
    {
        return typeModel.getSelected();
    }

    /**
     * The order matters: controls must exist before layoutComponents adds them and before
     * setupBindings refers to their buttons and spinners.
     */
    private void initComponents()
    {
        createCheckBoxes();
        layoutComponents();
        setupBindings();
    }

    private void createCheckBoxes()
    {
        // The group covers every enum constant, but a button only appears in a panel once
        // addRecordingType places it.
        typeModel =new EnumRadioButtonGroup<MethodCallRecordingType>(MethodCallRecordingType.values());

        sampleUnmountedCheckBox=new JCheckBox(FrontendMessages.getMessage("sample.unmounted.virtual.threads.checkbox"));
        sampleUnmountedCheckBox.setName(sampleUnmountedCheckBoxName);
        
        asyncNativeSamplingCheckBox =new JCheckBox(FrontendMessages.getMessage("enable.native.sampling.checkbox"));
        asyncNativeSamplingCheckBox.setName(asyncNativeSamplingCheckBoxName);
        
        asyncBufferSpinner=createSpinner(4, 10, asyncBufferSpinnerName);

        samplingNoFiltersCheckBox=new JCheckBox(FrontendMessages.getMessage("disable.filters.for.sampling.checkbox"));
        samplingNoFiltersCheckBox.setName(samplingNoFiltersCheckBoxName);
        
        samplingFrequencySpinner=createSpinner(3, 1, samplingFrequencySpinnerName);

        lineNumbersCheckBox =new JCheckBox(FrontendMessages.getMessage("record.line.numbers.checkbox"));
        lineNumbersCheckBox.setName(lineNumbersCheckBoxName);        
        
        userInitCheckBox =new JCheckBox(FrontendMessages.getMessage("confirm.method.call.recording.type.checkbox"));
        userInitCheckBox.setName(userInitCheckBoxName);
    }

    private void layoutComponents()
    {
        // A single growing column with wrap after each component, so the three panels stack
        // vertically at full width.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", ""));

        // The inline assignment stores the type panel for the deferred invalidate.
        add(methodTypePanel=createRecordingTypePanel(), "growx");
        add(createSamplingOptionsPanel(), "growx");
        add(createLineNumbersPanel(), "growx");
    }

    private void setupBindings()
    {
        // The virtual-thread option is bound to the SAMPLING button. The native-sampling checkbox
        // and the buffer spinner are bound to the ASYNC_SAMPLING button.
        SwingLafUtils.bindEnabled(sampleUnmountedCheckBox, typeModel.getButton(MethodCallRecordingType.SAMPLING));

        SwingLafUtils.bindEnabled(asyncNativeSamplingCheckBox, typeModel.getButton(MethodCallRecordingType.ASYNC_SAMPLING));
        SwingLafUtils.bindEnabled(asyncBufferSpinner, typeModel.getButton(MethodCallRecordingType.ASYNC_SAMPLING));

        // The two common sampling options are tied to the INSTRUMENTATION button model rather than
        // to either sampling button. The panel that holds them applies to both sampling types.
        SwingUtils.bindToToggle(samplingNoFiltersCheckBox, typeModel.getButtonModel(MethodCallRecordingType.INSTRUMENTATION), true, false);
        SwingUtils.bindToToggle(samplingFrequencySpinner, typeModel.getButtonModel(MethodCallRecordingType.INSTRUMENTATION), true, false);
    }

    private JPanel createRecordingTypePanel()
    {
        // Content order: a warning icon with the description, the optional user-init box, then
        // each recording type's radio button followed by its own options. This keeps each option
        // directly under the type it belongs to.
        JPanel panel=SwingUtils.createTitledPanel(FrontendMessages.getMessage("method.call.recording.type.title"));
        panel.setName(methodTypePanelName);
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        panel.add(new JLabel(warningIcon), "split, gapright para");
        panel.add(new HtmlLabel(RecordingModePanels.METHOD_CALL_RECORDING_DESCRIPTION).getComponent(), "growx, wrap para");

        if(getOwner().isDefaultSession()) panel.add(userInitCheckBox, "wrap para");

        addRecordingType(MethodCallRecordingType.INSTRUMENTATION, panel);

        addRecordingType(MethodCallRecordingType.SAMPLING, panel);

        // The gapleft indent places the option under the SAMPLING button added just before it.
        // getText supplies the English text as the fallback for its key.
        HelpLabels.addWithHelp(sampleUnmountedCheckBox, "gapleft "+defaultSpacing+"|wrap para", panel, FrontendMessages.getText("method.call.recording.sample.unmounted.virtual.threads",
                "By default, only mounted virtual threads are sampled. This means that blocking states of virtual threads are not captured by CPU recording. "+
                        "If you want to analyze these blocking states, select this option."+
                        "<p>Note that this option may introduce <b>substantial overhead</b>. Also, the \"Runnable\" state can then contain large times from "+
                        "blocking methods because virtual threads transition from a blocking state to the \"Runnable\" state in the last blocking location and "+
                        "may not be assigned to a carrier thread for a long time.</p>"));

        addRecordingType(MethodCallRecordingType.ASYNC_SAMPLING, panel);

        // Placed after the ASYNC_SAMPLING button, like the buffer row below it, so both appear
        // under that type.
        HelpLabels.addWithHelp(asyncNativeSamplingCheckBox, "gapleft "+defaultSpacing, panel,
                FrontendMessages.getText("method.call.recording.async.native.sampling", "With async sampling, native libraries can be sampled as well. If selected, native nodes will be added below the Java nodes. "+
                        "The class aggregation level groups native nodes by library, and you can use the remove feature in the call tree views to exclude unwanted native libraries."+
                        "<p>Enabling native sampling is only recommended if you specifically want to analyze a problem in native code.</p>"));

        HelpLabels.addWithHelp(createBufferPanel(), "gapleft "+defaultSpacing, panel,
                FrontendMessages.getText("method.call.recording.async.native.sampling.buffer", "For async sampling, a fixed buffer has to be pre-allocated for each thread. "+
                        "ZendeNo chooses an optimal size for this buffer based on the physical memory of the machine."+
                        "<p>If the buffer is too small, samples will be discarded, and you will see a corresponding notification above the call tree. To avoid "+
                        "this, you can increase the relative size of the buffers. The default setting is 100%.</p>")).addLinkedComponents(new JComponent[]{asyncBufferSpinner});

        return panel;
    }

    /**
     * A row made of a label, the buffer spinner and a percent sign.
     */
    private JPanel createBufferPanel()
    {
        JPanel panel=new JPanel(new MigLayout("insets 0"));

        // Both labels and the row panel take their enabled state from the spinner, which itself
        // follows the ASYNC_SAMPLING button, so the whole row greys out together.
        panel.add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("async.buffer.size.label")), asyncBufferSpinner));
        panel.add(asyncBufferSpinner);
        panel.add(SwingLafUtils.bindEnabled(new JLabel(" %"), asyncBufferSpinner));

        // bindEnabled hands back the component passed to it, so the bound panel can be returned
        // directly.
        return SwingLafUtils.bindEnabled(panel, asyncBufferSpinner);
    }


    private JPanel createSamplingOptionsPanel()
    {
        // The subtitle message receives both sampling types as arguments, naming the two modes
        // these options affect.
        JPanel panel=SwingUtils.createSubtitledPanel(FrontendMessages.getMessage("common.options.for.sampling.title"),
                FrontendMessages.getMessage("options.apply.to.both.0.and.1",MethodCallRecordingType.SAMPLING,MethodCallRecordingType.ASYNC_SAMPLING));

        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        panel.add(samplingNoFiltersCheckBox, "gapleft "+defaultSpacing);        
        
        // "split" keeps the label, the spinner and the " ms" suffix on one row.
        panel.add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("sampling.frequency.label")), samplingFrequencySpinner), "split, gapleft "+defaultSpacing);
        panel.add(samplingFrequencySpinner);
        panel.add(SwingLafUtils.bindEnabled(new JLabel(MS_SUFFIX), samplingFrequencySpinner));

        return panel;
    }

    /**
     * Adds the type's radio button to the shared group and panel, then that type's description
     * panel, indented and stretched to the full width.
     */
    private void addRecordingType(MethodCallRecordingType recordingType , JPanel panel)
    {
        typeModel.addButton(panel, recordingType);
        panel.add(RecordingModePanels.buildPanel(recordingType, TooltipStyle.DIRECT), "gapleft "+defaultSpacing+", growx");
    }


    private JPanel createLineNumbersPanel()
    {
        JPanel panel=SwingUtils.createTitledPanel(FrontendMessages.getMessage("line.numbers.title"));
        panel.setLayout(new MigLayout("insets 0, wrap"));

        // This overload of addWithHelp takes no layout constraints, unlike the calls in the type
        // panel.
        HelpLabels.addWithHelp(lineNumbersCheckBox, panel,
                FrontendMessages.getText("method.call.recording.line.numbers", "If the aggregation level is set to \"methods\" and a method calls "+
                        "another method multiple times in different lines of code, line number resolution will show these invocations as separate method nodes in the "+
                        "<a href=\"zendeno.cpu\">call tree</a> and the <a href=\"zendeno.memory\">allocation call tree</a>. Backtraces in "+
                        "the hot spots views will also show line numbers.<p>Note that a line number can only be shown if the call to "+
                        "a method originates in an unfiltered class.</p>"));

        return panel;
    }

    @Override
    public void invalidate()
    {
        // Runs the normal invalidation of this view first. The queued call then re-invalidates the
        // type panel on the event thread.
        super.invalidate();
        // invalidate the type panel again once the current event has been processed
        EventQueue.invokeLater(()->methodTypePanel.invalidate());
    }
}
