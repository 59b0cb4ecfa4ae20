/*
 * Table view of incoming references summed over the current object set, able to switch between
 * referenced objects and reference holders. A mode combo box picks which list updateReferences
 * takes from the current model, and changing it reloads the list. The chosen mode is kept in
 * composite state and written to XML. Two mode actions in the popup menu store the holders setting
 * and then use the selected step.
 */
package com.zendeno.frontend.heapwalker.references.views;

import com.zendeno.core.comm.messaging.MessageListener;
import com.zendeno.core.comm.message.Direction;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.ReferenceListResponse;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.heap.walker.state.CompositeState;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.ui.heapwalker.panels.ComboBoxPanel;
import com.zendeno.frontend.heap.views.ReferencesView;
import com.zendeno.frontend.heap.walker.ObjectSetModel;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.widgets.common.table.TableViewBase;
import com.zendeno.frontend.ui.MainFrame;
import com.welneria.framework.gui.BaseAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jdom.Element;

public class CumulatedIncomingView extends ReferenceViewBase implements ActionListener
{
    private static final String CUMULATED_IN_KEY = "zendeno.views.heapwalker.references.cumulatedIn";

    private static final String CUMULATED_IN_NAME = "cumulatedIn";

    private JComboBox modeCombo;
    private ReferenceModeAction referencedAction;
    private ReferenceModeAction holdersAction;
    private JMenuItem referencedMenuItem;
    private JMenuItem holdersMenuItem;

    /**
     * Set while restoreState changes the combo, so that selection change does not trigger a
     * reload.
     */
    private boolean updating;

    public CumulatedIncomingView(ReferencesView heapWalkerView,
                                 MainFrame mainFrame)
    {
        super(heapWalkerView, mainFrame);
        setName("Cumulated incoming references");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Events from other sources, and those raised while state is being restored, are ignored.
        if (e.getSource() == modeCombo && !updating)
        {
            updateReferences();
        }
    }

    @Override
    public String getKey()
    {
        return CUMULATED_IN_KEY;
    }

    @Override
    protected void saveToXml(Element e)
    {
        super.saveToXml(e);
        // Written as "true" or "false" from the current combo selection.
        e.setAttribute("showReferenceHolders", Boolean.toString(isShowingHolders()));
    }

    @Override
    public void updateReferences()
    {
        ObjectSetModel currentModel = getHeapWalkerView().getCurrentModel();
        ReferenceListResponse listResponse;
        // The combo selection picks which of the model's two lists is shown.
        if (isShowingHolders())
        {
            listResponse = currentModel.getReferenceHolders();
        }
        else
        {
            listResponse = currentModel.getReferencedObjects();
        }
        showReferences(listResponse);
    }

    @Override
    public void setControlsEnabled(boolean enabled)
    {
        super.setControlsEnabled(enabled);
        modeCombo.setEnabled(enabled);
    }

    public ReferenceModeAction getReferencedAction()
    {
        return referencedAction;
    }

    public ReferenceModeAction getHoldersAction()
    {
        return holdersAction;
    }

    @Override
    protected Direction getDirection()
    {
        return Direction.INCOMING;
    }

    @Override
    public boolean isShowingHolders()
    {
        // Compares identity with the enum constant, so any other selection, including none, counts
        // as referenced-objects mode.
        return modeCombo.getSelectedItem() == ReferenceMode.SHOW_HOLDERS;
    }

    @Override
    public boolean supportsModeSwitch()
    {
        return true;
    }

    @Override
    protected TableViewBase createTable()
    {
        IncomingReferenceTable referenceTable = new IncomingReferenceTable(this);
        // Action states are refreshed each time the popup is about to appear, so the menu items
        // reflect the current selection and loading state.
        referenceTable.addPopupMenuListener(new PopupMenuListener()
        {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                updateActionState();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }
        });
        return referenceTable;
    }

    @Override
    protected void requestReferences(HeapDumpSetData setData, MessageListener listener,
                                     SessionController sessionController, boolean fromFilter)
    {
        // The fromFilter flag is passed on to the incoming request.
        sessionController.requestIncomingReferencesAsync(setData, listener, fromFilter);
    }

    @Override
    protected void createActions()
    {
        super.createActions();
        // false marks the referenced-objects action and true the holders action.
        referencedAction = new ReferenceModeAction(false);
        holdersAction = new ReferenceModeAction(true);
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        // The combo lists every ReferenceMode constant, and its first entry is selected at first;
        // isShowingHolders reads that entry until the user changes it.
        modeCombo = new JComboBox(ReferenceMode.values());
        modeCombo.setRenderer(new DefaultListCellRenderer());

        // The menu items wrap the actions built in createActions, so those actions must exist
        // before this runs. The text set here replaces each action's name, and the icon is
        // removed.
        referencedMenuItem = new JMenuItem(referencedAction);
        referencedMenuItem.setText("Referenced Objects");
        referencedMenuItem.setIcon(null);

        holdersMenuItem = new JMenuItem(holdersAction);
        holdersMenuItem.setText("Reference Holders");
        holdersMenuItem.setIcon(null);
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        modeCombo.addActionListener(this);
    }

    @Override
    public void addModeControls(Box box)
    {
        ComboBoxPanel comboPanel = new ComboBoxPanel(modeCombo, true);
        // The panel starts hidden until setModeVisible shows it.
        comboPanel.setVisible(false);
        box.add(comboPanel);
    }

    @Override
    public void storeState(CompositeState compositeState)
    {
        super.storeState(compositeState);
        // The cast relies on the combo holding only ReferenceMode values, which is all it receives
        // in createComponents.
        compositeState.setSelectedNode((ReferenceMode) modeCombo.getSelectedItem());
    }

    @Override
    public void restoreState(CompositeState compositeState)
    {
        super.restoreState(compositeState);
        // The flag is true only while the combo is being set, so actionPerformed skips the reload
        // that this selection change would otherwise start.
        updating = true;
        modeCombo.setSelectedItem(compositeState.getSelectedNode());
        updating = false;
    }

    @Override
    public void setModeVisible(boolean visible)
    {
        super.setModeVisible(visible);
        // Toggles whatever container holds the combo, so the combo must already have been added to
        // one, as addModeControls does.
        modeCombo.getParent().setVisible(visible);
    }

    @Override
    public void addMenuItems(JPopupMenu menu)
    {
        super.addMenuItems(menu);
        menu.add(holdersMenuItem);
        menu.add(referencedMenuItem);
    }

    @Override
    public String getStateName()
    {
        return CUMULATED_IN_NAME;
    }

    @Override
    public boolean isModeAware()
    {
        return true;
    }

    @Override
    public void updateActionState()
    {
        super.updateActionState();
        // The referenced-objects action needs only a selected node. The holders action also needs
        // loading to have finished and, when holders are shown, some references counted or loaded.
        // For example, with holders shown, a count of 0 and nothing loaded, the holders action is
        // disabled while the referenced action stays enabled.
        boolean selected = getSelectedNode() != null;
        referencedAction.setEnabled(selected);
        holdersAction.setEnabled(selected && !isLoading() && (!isShowingHolders() || this.getReferenceCount() > 0 || hasLoadedReferences()));
    }

    @Override
    protected ReferenceNodeBase createNode(Object userObject, SortableTableModel sortableTableModel)
    {
        return new IncomingReferenceNode(userObject, sortableTableModel);
    }

    /**
     * Popup action that sets the holders setting to its own flag and then uses the selected step.
     * It is an inner class so it can reach the view's setting and selection panel.
     */
    public class ReferenceModeAction extends BaseAction
    {
        private boolean holders;

        public ReferenceModeAction(boolean holders)
        {
            this.holders = holders;
            putValue(NAME, holders ? "Use Reference Holders" : "Use Referenced Objects");
            putValue(SMALL_ICON, GuiHelper.emptyIcon);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            getHoldersSetting().set(holders ? Boolean.TRUE : Boolean.FALSE);
            getSelectionPanel().useSelectedStep();
        }
    }
}
