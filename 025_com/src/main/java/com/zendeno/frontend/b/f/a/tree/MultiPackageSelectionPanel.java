/*
 * Shows a check-box package tree in which the user ticks packages for a filter. It reports how
 * many classes the ticked packages cover and whether that count passes the source's
 * instrumentation limits. The title and the initially selected filter type follow the selection
 * mode, and the filter type selector is laid out only for MULTIPLE_ANY. Whenever the check model
 * reports a modification, modified() recomputes the status text and enables OK only when at least
 * one class is covered. getSelectedNames returns the qualified names of the topmost checked
 * packages.
 */
package com.zendeno.frontend.b.f.a.tree;

import com.zendeno.frontend.selection.SelectionMode;
import com.welneria.framework.gui.WindowContext;
import com.welneria.framework.gui.EnumSelector;
import com.welneria.framework.gui.HtmlUtil;
import com.welneria.framework.gui.StatusLabel;
import com.welneria.framework.gui.checktree.CheckTree;
import com.welneria.framework.gui.quicksearch.SearchableTree;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.filter.FilterType;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.frontend.tags.InstrumentationLimits;
import com.zendeno.frontend.FrontendMessages;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class MultiPackageSelectionPanel extends TreeSelectionPanel {
    private SelectionMode mode;
    private SessionConfig session;
    
    private StatusLabel statusLabel;
    private EnumSelector<FilterType> modeSelector;

    /**
     * Both fields are read by setupComponents, createMainComponent and updateStatus, so they are
     * assigned before initDialog() is called.
     */
    public MultiPackageSelectionPanel(SelectionMode selectionMode, WindowContext parent,
            PackageSource filteredPackages, SessionConfig sessionConfig) {
        super(parent, filteredPackages);
        this.mode = selectionMode;
        this.session = sessionConfig;
        initDialog();
    }
    
    @Override
    protected String createTitle() {
        switch(mode) {
        case MULTIPLE_EXCLUSIVE:
            return FrontendMessages.getMessage("select.exclusive.filters.title");            
        case MULTIPLE_PROFILED:
            return FrontendMessages.getMessage("select.profiled.packages.title");            
        default:
            return FrontendMessages.getMessage("select.filters.title");
        }
    }
    
    @Override
    protected void setupComponents() {
        super.setupComponents();

        statusLabel = new StatusLabel();
        modeSelector = new EnumSelector<FilterType>(FilterType.values());
        // Exclusive mode presets COMPACT and profiled mode presets PROFILED; MULTIPLE_ANY keeps
        // the selector's own default, which the user may then change.
        switch(mode) {
        case MULTIPLE_EXCLUSIVE:
            modeSelector.setSelected(FilterType.COMPACT);
            break;
        case MULTIPLE_PROFILED:
            modeSelector.setSelected(FilterType.PROFILED);
            break;
        default:
            break;
        }
        // Sets the initial status and OK state; with nothing checked the total is 0, so OK stays
        // disabled.
        updateStatus();
    }

    @Override
    protected SearchableTree createTree(PackageTreeModel model) {
        CheckTree tree = new CheckTree(
                model);
        return tree;
    }

    @Override
    protected JComponent createMainComponent() {
        JComponent component = super.createMainComponent();

        // Only MULTIPLE_ANY lets the user pick the type; the other modes report their preset value
        // through getProfilingMode. The "split" constraint puts the label and the selector in one
        // cell.
        if (mode == SelectionMode.MULTIPLE_ANY) {
            component.add(new JLabel(FrontendMessages.getMessage("filter.type.label")), "split");
            modeSelector.addTo(component);
        }
        
        component.add(statusLabel, "newline, growx");
        return component;
    }

    @Override
    protected String rowConstraints() {
        return "[][]";
    }

    @Override
    public void modified() {
        updateStatus();
    }

    /**
     * Builds the status text from the covered class count. Under SAMPLING no limit text is added;
     * otherwise an exceeded limit turns the count into a warning, and a maximum or
     * retransformation message may follow.
     */
    private void updateStatus() {
        int totalClasses = getModel().getTotalClasses();
        getOkButton().setEnabled(totalClasses>0);
        InstrumentationLimits.FilterLimits limit = getSource().getLimit();
        boolean showLimits = session.getInstrumentationType() != MethodRecordingType.SAMPLING;
        // Because of the short circuit, sampling sessions never get warning formatting, whatever
        // the count.
        boolean exceedsLimit = showLimits &&limit.isExceeded(totalClasses);
        StringBuilder builder = new StringBuilder();
        String countText = FrontendMessages.getMessage("selected.0.classes", totalClasses);
        if (exceedsLimit) {
            builder.append(HtmlUtil.formatWarning(countText));
        } else {
            builder.append(countText);
        }
        if (showLimits) {
            // The maximum check takes precedence, so at most one of the two limit messages is
            // appended.
            if (limit.exceedsMaximum(totalClasses)) {
                builder.append(" ");
                builder.append(FrontendMessages.getMessage("maximum.number.0.exceeded", limit.getMaximum()));
                builder.append(HtmlUtil.formatHint(FrontendMessages.getMessage("select.fewer.classes")));
            }
            else if (limit.exceedsRetransformations(totalClasses)) {
                builder.append(" ");
                builder.append(FrontendMessages.getMessage("maximum.retransformations.0.exceeded", limit.getMaximum()));                
            }
        }
        statusLabel.setText(builder.toString());
    }

    /**
     * Leaf nodes here are the topmost checked packages, so checking "com.acme" yields only
     * "com.acme" and not each of its checked subpackages. The order follows the model's
     * depth-first enumeration.
     */
    @Override
    public List<String> getSelectedNames() {
        List<PackageNode> leafNodes = getModel().getLeafNodes();
        List<String> result = new ArrayList<String>(leafNodes.size());
        for(PackageNode node : leafNodes) {
            result.add(node.getQualifiedName());
        }
        return result;
    }
    
    /**
     * For the exclusive and profiled modes this is the value preset in setupComponents, since the
     * selector is not shown to the user.
     */
    @Override
    public FilterType getProfilingMode() {
        return modeSelector.getSelected();
    }

}
