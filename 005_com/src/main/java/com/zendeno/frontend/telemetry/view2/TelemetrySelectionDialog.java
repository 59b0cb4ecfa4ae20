/*
 * Shows a tree of the telemetries of each probe in a context, grouped by probe category and probe,
 * and returns the user's picks as ProbeTelemetry records. collectTelemetries reuses one dialog per
 * owner component from a weak cache, runs a multi-selection and maps each chosen TelemetryBinding
 * through toRecord. createModel walks the probe sections and fills a TelemetryTreeModel, whose
 * createItem reads the probe and host fields that the loop sets just before each path is built.
 * The renderer then gives group nodes the icon of their category or probe.
 */
package com.zendeno.frontend.telemetry.view2;

import com.welneria.framework.gui.tree2.ItemNode;
import com.welneria.framework.gui.tree2.PathTreeModel;
import com.welneria.framework.gui.tree2.TreeChooser;
import com.welneria.framework.gui.tree2.ValueNode;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.ProbesSection;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.TelemetryIcons;
import com.zendeno.frontend.probe.telemetry.TelemetryDropDown;
import com.zendeno.frontend.probe.telemetry.TelemetryInfo;
import com.zendeno.frontend.probeview.TelemetryMessages;
import com.zendeno.settings.ProbeCategory;
import com.zendeno.telemetry.ProbeTelemetry;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

public class TelemetrySelectionDialog extends TreeChooser<TelemetryBinding> {
    /**
     * Keys are held weakly, so an entry can vanish once nothing else refers to its owner
     * component; the value is the dialog reused on later calls for that owner.
     */
    private static WeakHashMap<JComponent, TelemetrySelectionDialog> dialogCache =
        new WeakHashMap<JComponent, TelemetrySelectionDialog>();

    private FrontendContext project;
    private ProbeCategory probe;   // In order to determine the probe of a node displayed as a group
    private ProbeModel host;       // In order to determine the object of a node displayed as a group

    public static Collection<ProbeTelemetry> collectTelemetries(JComponent owner, FrontendContext project) {
        // On session dispose, drops every cached dialog built for this project. Keys are gathered
        // first and removed afterwards, because removing from the map inside the entrySet loop
        // would throw ConcurrentModificationException.
        project.getSession().addDisposeListener(() -> {
            List<JComponent> components = new ArrayList<>();
            for (Map.Entry<JComponent, TelemetrySelectionDialog> entry : dialogCache.entrySet()) {
                if (entry.getValue().getProject() == project) {
                    components.add(entry.getKey());
                }
            }
            for (JComponent component : components) {
                dialogCache.remove(component);
            }
        });

        // computeIfAbsent builds a dialog, parented to the owner's window, only when none is
        // cached for this owner; otherwise the cached one is shown again.
        return dialogCache.computeIfAbsent(owner, (key) -> new TelemetrySelectionDialog(SwingUtilities.getWindowAncestor(key), project))
            .selectMany().stream().map(TelemetrySelectionDialog::toRecord).collect(Collectors.toList());
    }

    /**
     * Copies the probe name, the telemetry index and a combined probe and telemetry label into a
     * new record.
     */
    private static ProbeTelemetry toRecord(TelemetryBinding b) {
        ProbeModel probe = b.getHost();
        ProbeTelemetry pt = new ProbeTelemetry();
        pt.setProbeId(probe.getProbeName());
        TelemetryInfo telemetryInfo = b.getTelemetry();
        pt.setTelemetryIndex(telemetryInfo.getIndex());
        pt.setName(joinLabel(probe.toString(), telemetryInfo.getDescriptor().getName()));
        return pt;
    }

    /**
     * Joins with a colon and a space: joinLabel("P", "T") yields "P: T".
     */
    public static String joinLabel(String objectName, String telemetryName) {
        return objectName + ": " + telemetryName;
    }

    public TelemetrySelectionDialog(Window owner, FrontendContext project) {
        super(owner);
        this.project = project;
        initialize2();
    }

    public FrontendContext getProject() {
        return project;
    }

    @Override
    protected String createTitle() {
        return TelemetryMessages.getString("select.probe.telemetry.title");
    }

    @Override
    protected String getSettingsKey() {
        return "telemetry";
    }

    @Override
    protected PathTreeModel createModel() {
        PathTreeModel model = new TelemetryTreeModel();
        // probe is set before the inner loop and host before each getOrCreatePath, because
        // TelemetryTreeModel.createItem compares new node names against these fields.
        for (ProbesSection probesSection : project.getSectionManager().getSections(ProbesSection.class)) {
            probe = probesSection.getCategory();
            for (ProbeModel host : probesSection.getProbes()) {
                this.host = host;
                for (TelemetryInfo telemetryInfo : TelemetryDropDown.buildItems(host.getProbeDef().getTelemetries())) {
                    // The path is category, probe name and a final segment; each leaf goes under
                    // the node it resolves to, so all telemetries of one probe share one parent.
                    ItemNode itemNode = model.getOrCreatePath(new String[]{probe.toString(), host.getName(), ""});
                    itemNode.add(new TelemetryLeafNode(new TelemetryBinding(telemetryInfo, host)));
                }
            }
        }
        return model;
    }

    @Override
    protected String getHeaderText() {
        return TelemetryMessages.getString("available.telemetries.label");
    }

    @Override
    protected boolean hasDetailPane() {
        return false;
    }

    @Override
    public boolean accept(DefaultMutableTreeNode node) {
        // Also lets probe group nodes count as acceptable selections, beyond what the base class
        // accepts.
        return super.accept(node) || node instanceof ProbeGroupNode;
    }

    @Override
    protected TreeChooser.NodeRenderer createRenderer() {
        return new TelemetryTreeCellRenderer();
    }

    /**
     * Leaf holding one binding: its label is the telemetry descriptor's name, and getValue returns
     * the binding, the type the chooser is parameterized with.
     */
    public static class TelemetryLeafNode extends ValueNode {
        private TelemetryBinding binding;

        public TelemetryLeafNode(TelemetryBinding binding) {
            this.binding = binding;
        }

        public TelemetryBinding getBinding() {
            return binding;
        }

        @Override
        public String toString() {
            return binding.getTelemetry().getDescriptor().getName();
        }

        @Override
        public Object getValue() {
            return getBinding();
        }
    }

    /**
     * createItem picks the node type by name: a name equal to the current category's title becomes
     * a ProbeGroupNode, one equal to the current host's name becomes an ObjectGroupNode, any other
     * a plain item. Since it reads the dialog's probe and host fields, it groups correctly only
     * while createModel's loop has them set.
     */
    private class TelemetryTreeModel extends PathTreeModel {
        @Override
        protected ItemNode createItem(String name) {
            if (name.equals(probe.getTitle())) {
                return new ProbeGroupNode(name, probe);

            } else if (name.equals(host.getName())) {
                return new ObjectGroupNode(name, host);

            } else {
                return super.createItem(name);
            }
        }
    }

    private static class ProbeGroupNode extends ItemNode {
        private ProbeCategory probe;

        public ProbeGroupNode(String name, ProbeCategory probe) {
            super(name);
            this.probe = probe;
        }

        public ProbeCategory getProbe() {
            return probe;
        }
    }

    private static class ObjectGroupNode extends ItemNode {
        private ProbeModel host;

        public ObjectGroupNode(String name, ProbeModel host) {
            super(name);
            this.host = host;
        }

        public ProbeModel getHost() {
            return host;
        }
    }

    private static class TelemetryTreeCellRenderer extends TreeChooser.NodeRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
            // The base renderer sets text and default look first; then probe groups get their
            // category's icon and object groups their host's enabled icon, while other nodes keep
            // the base icon.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (value instanceof ProbeGroupNode) {
                setIcon(TelemetryIcons.getIcon(((ProbeGroupNode) value).getProbe()));

            } else if (value instanceof ObjectGroupNode) {
                setIcon(((ObjectGroupNode) value).getHost().getEnabledIcon());
            }

            return this;
        }
    }
}
