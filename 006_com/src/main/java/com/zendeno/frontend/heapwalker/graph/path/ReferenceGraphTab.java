/*
 * Connects the shared reference-view machinery to ReferenceGraph. The load callbacks pass
 * references straight into the graph, reload and refreshUi relayout or repaint it, and the depth
 * limit is stored on the owning ReferenceView. Default selection and activation both use the
 * enabled flag of the session's ThroughputView, so they read and write the same state.
 */
package com.zendeno.frontend.heapwalker.graph.path;

import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.ReferencePath;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;
import com.zendeno.session.view.ThroughputView;

import java.util.Collection;
import java.util.List;

import javax.swing.SwingUtilities;

public class ReferenceGraphTab extends AbstractReferenceView {
    private ReferenceView referenceView;

    // 初始化
    public ReferenceGraphTab(AbstractSelectionPanel owner, ReferenceView view) {
        super(owner, view);
        referenceView = view;
    }

    // 此选项卡是否默认已选
    @Override
    protected boolean isSelectedByDefault() {
        // 是否打开绘制引用关系拓扑图进行显示功能
        return getThroughput().isEnabled();
    }

    // 开启或关闭绘制引用关系拓扑图进行显示功能，记录是直接设置在 ThroughputView
    @Override
    public void setActive(boolean active) {
        getThroughput().setEnabled(active);
    }

    // 是否开启传入的引用关系数据，始终是true
    @Override
    protected boolean isIncomingEnabled() {
        return true;
    }

    // 是否开启传出的引用关系数据
    @Override
    protected boolean isOutgoingEnabled() {
        return true;
    }

    @Override
    public List getReferenceList() {
        return null;
    }

    // 是否开启过滤引用关系数据，始终是true
    @Override
    protected boolean supportsHeapFilter() {
        return true;
    }

    // 此选项卡的视图类型
    @Override
    public com.zendeno.frontend.heapwalker.references.ReferenceView getResultTable() {
        return com.zendeno.frontend.heapwalker.references.ReferenceView.GRAPH;
    }

    public ThroughputView getThroughput() {
        // Walks from this view's context through the heap walker's session to its ThroughputView;
        // the chain is resolved again on every call.
        return ((FrontendFrame)this.getContext().getView().getHeapWalker().getSession()).getSession2().getThroughputView();
    }

    // 重置、重布置节点
    @Override
    protected void reload() {
        // Labels and layout are rebuilt now; RefreshTask then refreshes selection-driven action
        // states and the canvas on a later Swing event.
        getGraph().updateLayout();
        SwingUtilities.invokeLater(new RefreshTask(this));
    }

    // 刷新UI
    @Override
    protected void refreshUi() {
        getGraph().repaintGraph();
    }

    // 将一条引用关系数据加入绘图
    @Override
    protected void loadInstance(ReferencePath referencePath, HeapItemDump dump) {
        // Adds the whole tree; branches through non-countable references recurse with the
        // referencing object as target.
        this.getGraph().addReferenceTree(referencePath, dump);
    }

    // 将一条引用关系数据加入绘图
    @Override
    protected void loadReference(ReferenceEntry reference, HeapItemDump dump) {
        this.getGraph().addReference(reference, dump);
    }

    // 将引用关系数据集中加入绘图
    @Override
    protected void loadReferences(Collection references, HeapItemDump dump) {
        this.getGraph().addReferences(references, dump);
    }

    // 提取在引用关系界面设置的深度选项值
    @Override
    protected int getLimit() {
        // The limit is stored on ReferenceView, so changes made here and in that view are shared.
        return this.referenceView.getLevel();
    }

    // 传入一个深度将会设置在引用关系界面
    @Override
    protected void setLimit(int level) {
        this.referenceView.setLevel(level);
    }

    final ReferenceGraph getGraph() {
        return this.referenceView.getGraph();
    }
}
