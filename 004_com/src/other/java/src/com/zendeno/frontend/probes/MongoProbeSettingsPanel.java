/*
 * Adds one option to the common probe editor panel: whether primitive data is kept for events,
 * stored on the KeepPrimitiveDataConfig of the probe holder. The checkbox is created in
 * createComponents and placed next to an explanatory hint in createPanel. It is filled from the
 * config in loadSettings and written back in saveSettings, and each of these steps runs after its
 * superclass version.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.EnabledHint;
import com.welneria.framework.gui.UiConstants;
import com.zendeno.agent.probe.apache5.KeepPrimitiveDataConfig;
import com.zendeno.backend.ProbeType;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class MongoProbeSettingsPanel extends ProbeEditorPanel {

    private JCheckBox keepPrimitiveCheckBox;

    public MongoProbeSettingsPanel(ProbeType probeType, ProbeTable table) {
        super(probeType, table);
    }


    @Override
    protected void createComponents() {
        super.createComponents();

        keepPrimitiveCheckBox =
                addComponent(new JCheckBox(FrontendMessages.getMessage("keep.primitive.data.for.events.checkbox")));
    }


    @Override
    protected JComponent createPanel() {
        JPanel panel = (JPanel) super.createPanel();

        // The hint explains the trade-off. By default, primitive values in query JSON are replaced
        // by question marks so that similar queries group together, and keeping them adds memory
        // overhead.
        String primitiveDescription = FrontendMessages.getHtml("mongo.probe.settings.keep.primitive.data", "By default, the MongoDB probe removes primitive data from " +
                "JSON objects that are used in queries and replaces them with question marks in the hot spots view. This is " +
                "necessary to be able to group similar queries and reduce memory consumption. For debugging purposes, you " +
                "can choose to keep primitive data in the events view. This option adds memory overhead.");

        // With spanx and split 2, the checkbox and the EnabledHint added next share one
        // full-width, indented cell. The hint receives the checkbox as its related component.
        panel.add(bindToCheckBox(keepPrimitiveCheckBox), getRowConstraints() + ", spanx, split 2, gapleft " + UiConstants.INDENT_OFFSET);
        panel.add(new EnabledHint(primitiveDescription, new JComponent[]{keepPrimitiveCheckBox}));

        return panel;
    }


    @Override
    protected void loadSettings() {
        super.loadSettings();

        keepPrimitiveCheckBox.setSelected(getMongoSettings().getKeepPrimitiveData());
    }


    @Override
    public void saveSettings() {
        super.saveSettings();

        KeepPrimitiveDataConfig config = getMongoSettings();

        // The previous stored value is read before setKeepPrimitiveData replaces it, so
        // setOptionValue gets both the new and the old state.
        getProbesView().setOptionValue(keepPrimitiveCheckBox.isSelected(), config.getKeepPrimitiveData());
        config.setKeepPrimitiveData(keepPrimitiveCheckBox.isSelected());
    }

    private KeepPrimitiveDataConfig getMongoSettings() {
        return (KeepPrimitiveDataConfig) getProbeHolder().getConfig();
    }

}
