/*
 * Edits the list of actions of one trigger. Each TriggerAction is shown and edited through an
 * ActionPanel that is picked by its ActionType and cached per action. onActivate adds an action:
 * an ActionChooser limited to the trigger type's features picks the type, then the new action is
 * selected, added and the session is marked modified.
 */
package com.zendeno.frontend.probe.tracking;

import com.welneria.framework.gui.listedit.panels.ItemEditorPanel;
import com.welneria.framework.gui.listedit.panels.ListItemPanel;
import com.welneria.framework.gui.listedit.panels.ValidatingListPanel;
import com.welneria.framework.platform.Item;
import com.zendeno.trigger.ActionType;
import com.zendeno.trigger.TriggerAction;
import com.zendeno.trigger.TriggerType;
import com.zendeno.frontend.trigger.TriggerEditor;

import java.util.WeakHashMap;

import javax.swing.table.TableCellRenderer;

public class ActionEditor 
    extends ValidatingListPanel
{
    private TriggerEditor host;
    private ActionChooser chooser;
    /**
     * Keys are held weakly, so a cached panel goes away once its action is no longer referenced
     * elsewhere.
     */
    private WeakHashMap panelCache;
        
    public ActionEditor(TriggerEditor host) {
        super(host);
        this.host = host;
        panelCache = new WeakHashMap();
    }

    @Override
	public void onReload() {
        host.getSessionPanel().setModified(true);
    }

    @Override
	protected void onValidationFailed() {
        host.updateState();
    }

    public TriggerEditor getHost() {
        return host;
    }

    @Override
	protected TableCellRenderer getCellRenderer() {
        return new ActionCellRenderer();
    }
    
    /**
     * Fails for an action class that has no ActionType. Otherwise it builds the panel once through
     * ActionPanel.create and reuses it for both row rendering and editing.
     */
    protected ActionPanel createPanel(TriggerAction action) {
        ActionType actionType = ActionType.findByClass(action.getClass());
        if (actionType == null)
            throw new RuntimeException("Unknown action class " + action);
            
        ActionPanel panel = (ActionPanel) panelCache.get(action);
        if (panel == null) {
            panel = ActionPanel.create(actionType, this);
            panelCache.put(action, panel);
        }
        
        return panel;
    }
    
    @Override
	public String getItemLabel(boolean plural) {
        return plural ? "actions" : "action";        
    }
    
    @Override
	protected void onActivate() {
        // Created on the first activation only, so it keeps the feature set of the trigger type
        // seen at that time.
        if (chooser == null) {
            TriggerType type = TriggerType.findByTrigger(host.getSessionPanel().getTrigger());
            chooser = new ActionChooser(host.getDialog(), type.getFeatures());
        }
        
        // A null result means no type was chosen, and nothing is added.
        ActionType actionType = (ActionType) chooser.showChooser();
        if (actionType != null) {
            TriggerAction action = actionType.createAction();
            selectAction(action);
            addAction(action);
            onReload();
        }
    }

    @Override
	protected ItemEditorPanel createEditor(Item item) {
        return createPanel((TriggerAction) item);
    }
    
    @Override
	protected ListItemPanel createItemPanel(Object obj) {
        return createPanel((TriggerAction) obj);
    }
}
