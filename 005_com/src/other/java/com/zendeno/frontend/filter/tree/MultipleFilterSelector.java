/*
 * Lets the user tick several packages in a toggle tree and reports a FilterRuleType for them. The
 * FilterSelectionMode decides the title, the preselected rule type and whether the rule-type radio
 * group is shown. A label below the tree shows the number of selected classes; it is rebuilt on
 * each modified() call, which also enables OK only when that number is above zero. When the
 * profile's instrumentation config does not allow retransform, the label also reports counts above
 * the limits of the source's RetransformLimit.
 */
package com.zendeno.frontend.filter.tree;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.quicksearch.QuickSearchJTree;
import com.welneria.framework.gui.tree.ToggleTree;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.RetransformSupport;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.filter.FilterRuleType;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class MultipleFilterSelector extends FilterSelector {

    private FilterSelectionMode type;
    private SessionConfig2 profile;
    private HtmlLabel label;
    private EnumRadioButtonGroup<FilterRuleType> combo;

    public MultipleFilterSelector(FilterSelectionMode type, BaseDialog parent, FilterSource source, SessionConfig2 profile) {
        super(parent, source);
        // Both fields are assigned before initialize2, which comes last in the constructor,
        // because createTitle, createButtons and updateLabel read them.
        this.type = type;
        this.profile = profile;
        initialize2();
    }

    @Override
    protected String createTitle() {
        switch (type) {
            case MULTIPLE_EXCLUSIVE:
                return FrontendMessages.getMessage("select.exclusive.filters.title");

            case MULTIPLE_PROFILED:
                return FrontendMessages.getMessage("select.profiled.packages.title");

            default:
                return FrontendMessages.getMessage("select.filters.title");
        }
    }

    @Override
    protected void createButtons() {
        // The superclass builds the model first; updateLabel below reads it through getModel.
        super.createButtons();
        label = new HtmlLabel();
        combo = new EnumRadioButtonGroup<FilterRuleType>(FilterRuleType.values());
        // MULTIPLE_EXCLUSIVE preselects COMPACT and MULTIPLE_PROFILED preselects PROFILED; other
        // modes select nothing here.
        switch (type) {
            case MULTIPLE_EXCLUSIVE:
                combo.select(FilterRuleType.COMPACT);
                break;

            case MULTIPLE_PROFILED:
                combo.select(FilterRuleType.PROFILED);
                break;
        }
        updateLabel();
    }

    @Override
    protected QuickSearchJTree createTree(PackageTreeModel model) {
        return new ToggleTree(model);
    }

    @Override
    protected JComponent createMainComponent() {
        JComponent mainPanel = super.createMainComponent();

        // The rule-type choice is shown only in MULTIPLE_ANY; in the other modes getProfileType
        // still returns the preselected value.
        if (type == FilterSelectionMode.MULTIPLE_ANY) {
            mainPanel.add(new JLabel(FrontendMessages.getMessage("filter.type.label")), "split");
            combo.addTo(mainPanel);
        }
        // Fills the two extra rows that getExtraRowSpec declares.
        mainPanel.add(label, "newline, growx");

        return mainPanel;
    }

    @Override
    protected String getExtraRowSpec() {
        return "[][]";
    }

    @Override
    public FilterRuleType getProfileType() {
        return combo.getSelected();
    }

    @Override
    public void modified() {
        updateLabel();
    }

    private void updateLabel() {
        PackageTreeModel model = getModel();
        int count = model.getTotalClassCount();
        getOkButton().setEnabled(count > 0);

        FilterSource source = getSource();
        RetransformSupport.RetransformLimit policy = source.getPolicy();
        // True when the config does not allow retransform; the limit checks below apply only in
        // that case.
        boolean retransform = !profile.getInstrumentationConfig().isAllowRetransform();
        boolean exceeded = retransform && policy.exceedsLimit(count);

        StringBuilder sb = new StringBuilder();
        String msg = FrontendMessages.getMessage("selected.0.classes", count);
        // The count message is strongly highlighted only when retransform is not allowed and the
        // count exceeds the policy's limit.
        if (exceeded) {
            sb.append(SwingUtils.applyStrongHighlight(msg));
        } else {
            sb.append(msg);
        }

        if (retransform) {
            // The PermGen check is tested first, so at most one of the two warnings is appended;
            // both warnings quote policy.getLimit().
            if (policy.exceedsPermGen(count)) {
                sb.append(" ");
                sb.append(FrontendMessages.getMessage("maximum.number.0.exceeded", policy.getLimit()));
                sb.append(SwingLafUtils.toBoldHtml(FrontendMessages.getMessage("select.fewer.classes")));
            } else if (policy.exceedsRecommended(count)) {
                sb.append(" ");
                sb.append(FrontendMessages.getMessage("maximum.retransformations.0.exceeded", policy.getLimit()));
            }
        }

        label.setText(sb.toString());
    }

    @Override
    public List<String> getSelectedNames() {
        // Each node that is counted and not hidden adds its dotted full name, in depth-first
        // order.
        List<PackageNode> leafNodes = getModel().getLeafNodes();
        List<String> names = new ArrayList<String>(leafNodes.size());
        for (PackageNode node : leafNodes) {
            names.add(node.getFullName());
        }
        return names;
    }
}
