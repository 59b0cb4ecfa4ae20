/*
 * Shows two checkboxes that record gRPC client calls and server calls below the common ProbePanel
 * controls, and copies their state to and from the probe's GrpcSettings. Each override calls its
 * super version first. initRenderer creates the boxes, isTransparent adds them to the superclass
 * panel, ensureBuilt loads them, and commit writes them back. The probe configuration must be a
 * GrpcSettings, because getGrpcConfig casts it.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.ThemeColors;
import com.zendeno.agent.probe.hbase.grpc.GrpcSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.Probe2;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class GrpcCallsPanel extends ProbePanel {

    private JCheckBox grpcClientCallsCheckBox;
    private JCheckBox grpcServerCallsCheckBox;

    public GrpcCallsPanel(Probe2 probeItem, ProbeTableView view) {
        super(probeItem, view);
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        grpcClientCallsCheckBox = addComponent(new JCheckBox(FrontendMessages.getMessage("record.grpc.client.calls.checkbox")));
        grpcServerCallsCheckBox = addComponent(new JCheckBox(FrontendMessages.getMessage("record.grpc.server.calls.checkbox")));
    }

    @Override
    protected JComponent isTransparent() {
        JPanel panel = (JPanel) super.isTransparent();
        panel.add(bindEnabledState(grpcClientCallsCheckBox), "newline, spanx, split 2, gapleft " + ThemeColors.gap);
        panel.add(bindEnabledState(grpcServerCallsCheckBox), "newline, spanx, split 2, gapleft " + ThemeColors.gap);
        return panel;
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();
        grpcClientCallsCheckBox.setSelected(getGrpcConfig().isClientCalls());
        grpcServerCallsCheckBox.setSelected(getGrpcConfig().isServerCalls());
    }

    @Override
    public void commit() {
        super.commit();
        GrpcSettings conf = getGrpcConfig();
        BuiltInProbesPanel s = getSettingsModel();
        // Each flag goes to applyFlag together with the stored value before its setter runs.
        // Swapping the pair would give applyFlag the value that was just written.
        s.applyFlag(grpcClientCallsCheckBox.isSelected(), conf.isClientCalls());
        conf.setClientCalls(grpcClientCallsCheckBox.isSelected());
        s.applyFlag(grpcServerCallsCheckBox.isSelected(), conf.isServerCalls());
        conf.setServerCalls(grpcServerCallsCheckBox.isSelected());
    }

    private GrpcSettings getGrpcConfig() {
        return (GrpcSettings) getProbeConfig().getConfiguration();
    }

}
