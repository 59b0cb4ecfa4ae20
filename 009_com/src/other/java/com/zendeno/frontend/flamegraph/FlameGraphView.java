/*
 * Result view hosting the flame graph. initComponents creates the markers controller before the
 * base components, and initHeader builds the header. layoutComponents puts the header north of the
 * renderer. updateView takes a new layout and profile data, binds them to the header, passes the
 * layout's levels to the controller and keeps the layout's root as the selected node. The
 * selection's path comes back through setNodeList into the header title. Export writes the
 * rendered SVG, with a title on each box element, followed by the colorization legend.
 */
package com.zendeno.frontend.flamegraph;

import com.welneria.framework.gui.menus.ContextMenu;
import com.welneria.framework.gui.menus.MenuBuilder;
import com.welneria.framework.gui.navigation.NavigationHistory;
import com.welneria.framework.gui.zoom.ZoomablePanel;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.MethodInfo;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.format.NameFormat;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.stacktrace.ActionItem;
import com.zendeno.frontend.common.stacktrace.ResultViewBase;
import com.zendeno.frontend.stacktrace.SvgExporter;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.dialogs.view.ViewDialog;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.views.analysis.calltree.ViewToolbar;
import com.zendeno.frontend.views.analysis.nodeinfo.NodeInfoContext;
import com.zendeno.frontend.analysis.view.FlameGraphLayout;
import com.zendeno.frontend.analysis.view.ReloadableView;
import com.zendeno.frontend.analysis.view.ViewHolder;
import com.zendeno.frontend.analysis.actions.FlameGraphAction;
import com.zendeno.frontend.analysis.actions.HotspotBase;
import com.zendeno.frontend.analysis.actions.ResultViewAction;
import com.zendeno.model.Configuration;
import com.zendeno.model.SettingsChangeEvent;
import com.zendeno.model.settings.ProfilingSettings;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.JPanel;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.dom.AbstractDocument;
import org.jooq.lambda.Seq;
import org.w3c.dom.Element;

/**
 * A zoomable flame graph view that can be exported as SVG.
 * {@link FlameGraphMarkers} manages the colorizations and actions of the graph.
 */
public class FlameGraphView extends ResultViewBase implements NavigationHistory, NodeInfoContext, ViewHolder {

    /**
     * Set in initComponents before super.initComponents runs.
     */
    private FlameGraphMarkers controller;
    /**
     * Replaced on every updateView call; supplies name format, node info, count mode and export
     * parameters.
     */
    private HotspotBase profileData;
    private FlameGraphAction filters;
    /**
     * Root node of the latest layout; null until updateView first runs.
     */
    private CallTreeNode selectedNode;
    /**
     * Built in initHeader. Layout, updateView, toolbar filling and export all use it.
     */
    private FlameGraphHeader header;

    public FlameGraphView(BaseView section, HotspotBase profileData,
                    FlameGraphAction filters) {
        super(section);
        this.profileData = profileData;
        this.filters = filters;
        setViewTitle(CommonViewsMessages.getString("flame.graph.view.title"));
    }

    public NameFormat getViewType() {
        return profileData.getNameFormat();
    }

    public HotspotBase getProfileData() {
        return profileData;
    }

    public FlameGraphAction getFilterState() {
        return filters;
    }

    public ProfilingSettings getConfiguration() {
        return Configuration.getInstance().getViewConfig().getProfilingSettings();
    }

    public FlameGraphHeader getHeader() {
        return header;
    }

    @Override
    public ViewPanel getViewPanel() {
        return this;
    }

    @Override
    protected void initComponents() {
        controller = new FlameGraphMarkers(this);
        super.initComponents();
    }

    protected FlameGraphRenderer getRenderer() {
        return controller.getRenderer();
    }

    protected FlameGraphMarkers getController() {
        return controller;
    }

    @Override
    public ViewPanel.ViewModelSource<ViewDialog> createModelSource() {
        return () -> new ViewDialog((MainFrame) getParentFrame());
    }

    @Override
    public void settingsChanged(SettingsChangeEvent e) {
        super.settingsChanged(e);

        ProfilingSettings psd = getConfiguration();
        // The graph is refreshed only when the event comes from the current profiling settings,
        // matched by id.
        if (psd != null && e.getSource().equals(psd.getId())) {
            getController().refresh();
        }
    }

    @Override
    public void viewClosed() {
        super.viewClosed();
        // The controller is released after the base view has handled the close.
        getController().release();
    }

    @Override
    protected void initHeader() {
        super.initHeader();

        header = new FlameGraphHeader((MainFrame) getParentFrame(), profileData.getModel(), this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        JPanel content = getContentPanel();
        content.add(header, BorderLayout.NORTH);
        content.add(getController().getRenderer(), BorderLayout.CENTER);
        finishLayout();
    }

    @Override
    protected void buildContextMenu(ContextMenu menu) {
        super.buildContextMenu(menu);
        getController().buildMenu(menu);
    }

    public void updateView(FlameGraphLayout layout,
                    HotspotBase profileData, ResultViewAction.ViewLoadMode viewLoadMode) {
        // The new profile data is stored first so the header binds to it; the load mode's reload
        // flag is passed as goBack.
        this.profileData = profileData;
        header.bind(this.profileData, layout, viewLoadMode.isReload());
        header.updateHeader(layout);

        getController().setLevels(layout.getLevels());

        selectedNode = layout.getRootNode();
    }

    @Override
    public boolean isCountBased() {
        return profileData.isCountBased();
    }

    @Override
    public CommandType getCommandType() {
        return null;
    }

    @Override
    public CallTreeNode getSelectedNode() {
        return selectedNode;
    }

    @Override
    public boolean supportsSelection() {
        // Always false; the graph reports its own selection through setNodeList instead.
        return false;
    }

    @Override
    protected void fillToolbar(MenuBuilder tb) {
        super.fillToolbar(tb);
        header.addToToolbar(tb);
    }

    @Override
    protected void addExportParameters(List items) {
        super.addExportParameters(items);

        // Export parameters are, in order: merged methods under the session filter settings,
        // visible methods, the view filter when set, then the header's own items.
        profileData.mergeMethods(items, ((MainFrame) getParentFrame()).getSessionSettings().getFilterSettings());

        ViewToolbar.addParameters(items, profileData.getVisibleMethods(), ((MainFrame) getParentFrame()).getSessionData());

        String filter = profileData.getProbe().getInputText();
        // A null or empty filter adds no parameter.
        if (filter != null && !filter.isEmpty()) {
            items.add(new ActionItem(CommonViewsMessages.getString("view.filter.parameter.label"),
                            "viewFilter", filter));
        }

        header.addParameters(items);
    }

    @Override
    public void resetView() {
        super.resetView();
        // A reset also restores the renderer's zoom.
        getController().getRenderer().getZoomHandler().reset();
    }

    @Override
    public NavigationHistory getNavigationHistory(MouseEvent event) {
        // Back navigation for any mouse event goes through the controller; navigateForward does
        // nothing.
        return this;
    }

    @Override
    public void navigateBack() {
        getController().navigateBack();
    }

    @Override
    protected boolean writeExport(PrintWriter out, File path) {
        // Every rect or text element created while the renderer holds a pending title gets a title
        // child with that text. This is how each box in the SVG carries its label and value.
        SVGDOMImplementation domImpl = new SVGDOMImplementation() {
            @Override
            public Element createElementNS(AbstractDocument doc,
                            String namespace, String name) {
                Element element = super.createElementNS(doc, namespace, name);
                if ("rect".equals(name) || "text".equals(name)) {
                    String title = ((FlameGraphRenderer) getGraphComponent()).getSvgTitle();
                    if (title != null) {
                        Element titleElement = super.createElementNS(doc, namespace, "title");
                        titleElement.setTextContent(title);
                        element.appendChild(titleElement);
                    }
                }
                return element;
            }
        };

        FlameGraphMarkers controller = getController();
        // The SVG and then the legend go to the same writer, and the export always reports
        // success.
        SvgExporter.writeSvg(controller.getRenderer(), domImpl, out);
        controller.getRenderer().writeLabels(out, path);
        return true;
    }

    public void setNodeList(List<MethodInfo> nodeList) {
        // Visible methods come first, then the selection's path. When both are empty the header
        // gets null, and its title falls back to the layout's counts.
        List<MethodInfo> methods = Seq.concat(profileData.getVisibleMethods(), nodeList).toList();
        header.setPath(!methods.isEmpty() ? methods : null);
    }

    @Override
    public void navigateForward() {
        // Do nothing
    }

    @Override
    protected ZoomablePanel getZoomablePanel() {
        return getRenderer();
    }

    @Override
    public MainFrame getMainFrame() {
        return (MainFrame) super.getParentFrame();
    }

    @Override
    public ReloadableView getView() {
        // The header is what gets reloaded for this view.
        return getHeader();
    }

}
