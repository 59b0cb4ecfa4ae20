/*
 * Hot-spot table model whose rows are ProfileItems carrying primary and base values. Before each
 * row list is built, every source row is updated with the selected view's naming scope and with
 * whether its signature should show. It shows always when the settings ask for it, otherwise only
 * when another row has the same class name and method name. Filtering, ranges and totals then
 * happen in TimingModel.
 */
package com.zendeno.frontend.timing;

import com.zendeno.config.view.AbstractSignatureSettings;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.view.result.ColumnValue;
import com.zendeno.frontend.comparison.view.result.ProfileItem;
import com.zendeno.frontend.result.table.ResultView;

import java.util.List;

public abstract class TimingTableBase extends TimingModel {
    protected TimingTableBase(OwnerTreeModel trc) {
        super(trc);
    }

    @Override
    public ColumnValue getPrimaryValue(TimingRow row) {
        ProfileItem profileItem = (ProfileItem) row;
        return profileItem.getPrimaryValue();
    }

    @Override
    public ColumnValue getBaseValue(TimingRow row) {
        ProfileItem profileItem = (ProfileItem) row;
        return profileItem.getBaseValue();
    }

    public OwnerTreeModel getOwnerPanel() {
        // Calls the superclass version, so the override below does not recurse; the owner must be
        // an OwnerTreeModel.
        return (OwnerTreeModel) super.getRowCountLabel();
    }

    @Override
    public TimingTablePanel getRowCountLabel() {
        return this.getOwnerPanel();
    }

    @Override
    public ResultView getOwner() {
        return this.getOwnerPanel();
    }

    @Override
    protected String getPrimaryLabel() {
        return FrontendMessages.getMessage("hotspot.column");
    }

    @Override
    public List<? extends TimingRow> getRowList() {
        AbstractSignatureSettings signatureSettings = this.getOwnerPanel().refreshItems();
        boolean alwaysShowSignature = signatureSettings.isAlwaysShowSignature();
        AggregationLevel namingScope = this.getOwnerPanel().getSelectedItem().getNameFormat();

        List<?> list = this.getSourceRows();
        // Runs over all source rows before filtering and compares each with every other, so the
        // pass is quadratic and a hidden duplicate still counts.
        for (TimingRow rowRaw : (List<TimingRow>) list) {
            ProfileItem row = (ProfileItem) rowRaw;
            row.update(
                alwaysShowSignature || this.hasSameMethodInList(row, list),
                true,
                namingScope
            );
        }

        return super.getRowList();
    }

    @Override
    public String formatLabel(String text) {
        return this.getOwnerPanel().formatText(text);
    }

    @Override
    public String getColumnTitle() {
        return com.zendeno.frontend.snapshots.SnapshotMessages.getString("hot.spots.column");
    }

    /**
     * True when another row, told apart by identity, resolves to equal class and method names,
     * e.g. two overloads on one class; rows lacking call info or a class descriptor never match.
     */
    private boolean hasSameMethodInList(ProfileItem me, List<?> list) {
        MethodDescriptor2 info = me.getTreeSource().getCallInfo(me.getMethodId());
        if (info == null) return false;

        ClassDescriptor2 d = info.getClassDescriptor();
        if (d == null) return false;

        for (Object row0 : list) {
            ProfileItem row = (ProfileItem) row0;
            if (me == row0) continue;

            MethodDescriptor2 info2 = row.getTreeSource().getCallInfo(row.getMethodId());
            if (info2 == null) continue;

            ClassDescriptor2 d2 = info2.getClassDescriptor();
            if (d2 == null) continue;

            if (!d2.getName().equals(d.getName())) continue;

            if (info2.getMethodName().equals(info.getMethodName())) return true;
        }

        return false;
    }
}
