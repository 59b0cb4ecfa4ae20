/*
 * Shows a dialog, owned by a MainWindow, with a label and a list of call tree nodes built from
 * frame locations. The constructor stores the title and label text and then builds the dialog, and
 * createContent creates the node list. setNodes rebuilds the list model from the owner's profiling
 * data at a given aggregation level. The cancel button is hidden once the dialog is built.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.ScrollPanel;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.windows.FrameSession;
import com.zendeno.frontend.display.base.DialogHolder;
import com.zendeno.frontend.views.toolbar.CallTreeList;
import com.zendeno.frontend.views.toolbar.CallTreeModelBuilder;

import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TraceListDialog extends DialogHolder
{
    private CallTreeList nodeList;
    private String title;
    private String labelText;

    public TraceListDialog(MainWindow owner, String title, String labelText)
    {
        super(owner);

        this.title = title;
        this.labelText = labelText;

        // The title and label text are assigned before this call because getTitle and
        // createContent return and display them.
        initDialog();

        getCancelButton().setVisible(false);
    }

    /**
     * Call only after the content exists, since nodeList is created in createContent. The old
     * selection is cleared and the model replaced wholesale; an empty key list leaves the new
     * model empty without calling the builder.
     */
    public void setNodes(List<FrameLocation> nodeKeys, AggregationLevel aggregationLevel)
    {
        nodeList.clearSelection();
        DefaultListModel modelToUse = new DefaultListModel();
        modelToUse.clear();
        if (nodeKeys.size() > 0)
            CallTreeModelBuilder.fillModel(getTreeContext().getProfilingData(), modelToUse, nodeKeys,
                    aggregationLevel);
        nodeList.setModel(modelToUse);
    }

    /**
     * super.getOwner() is required here; calling getOwner() would recurse into the override below.
     * The owner given to the constructor must be a MainWindow for the cast to hold.
     */
    protected MainWindow getTreeContext()
    {
        return (MainWindow) super.getOwner();
    }

    @Override
    protected int getDefaultWidth()
    {
        return 600;
    }

    @Override
    protected int getDefaultHeight()
    {
        return 400;
    }

    @Override
    protected String getTitle()
    {
        return title;
    }

    @Override
    protected JComponent createContent()
    {
        // The list is bound to the owning MainWindow, so the owner must be set when the content is
        // created.
        nodeList = new CallTreeList(getTreeContext());

        JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        contentPanel.add(new JLabel(labelText), "grow");
        contentPanel.add(new ScrollPanel(nodeList), "grow");
        return contentPanel;
    }

    /**
     * Returns the same MainWindow as getTreeContext, typed as FrameSession.
     */
    @Override
    protected FrameSession getOwner()
    {
        return getTreeContext();
    }
}
