/*
 * Wizard dialog that creates or edits one trigger. Its first phase, PLATFORM, shows a type
 * chooser. For a new trigger, entering the "defineRest" phase creates a trigger of the chosen type
 * and builds that type's pages from a TriggerTypeInfo cached per type; setTrigger does the same
 * directly for an existing trigger. While a trigger is set, the editor listens to its property
 * changes and stops listening on cancel or when hidden. A type may supply a page array containing
 * nulls, so it is compacted before use.
 */
package com.zendeno.frontend.triggers;

import com.welneria.framework.gui.ConfirmChoice3;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.editor.list.AbstractEditorDialog;
import com.zendeno.frontend.trigger.editor.MethodTriggerPage;
import com.zendeno.frontend.trigger.editor.TriggerConfigPage;
import com.zendeno.frontend.trigger.editor.TriggerTypePage;
import com.zendeno.probe.SystemEnvironment;
import com.zendeno.settings.SettingsItem;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TriggerEditor extends AbstractEditorDialog {

	public static final String PLATFORM = "platform";
	
	protected TriggerTypePage platformPanel;
	
	private Trigger trigger;
    private TriggerTypeInfo typeInfo;
	/**
	 * Compacted pages of the current type, or null while no trigger is set; loops over it are
	 * guarded by isWizardDisabled.
	 */
	private TriggerConfigPage[] wizardPages;
	/**
	 * Keeps definePhases from calling addPages during initialize, before createPlatformPage has
	 * created platformPanel.
	 */
	private boolean initialized = false;
	/**
	 * Name of the phase last accepted by onPhaseChanged; canSwitch receives it as the page being
	 * left.
	 */
	protected String currentPage = "";
	
	/**
	 * Set only by the TriggerListPanel constructor; the FrontendContext constructor leaves it
	 * null.
	 */
	private TriggerListPanel parentEditor;
	private TriggerType triggerType;
	
    /**
     * One TriggerTypeInfo per type, created on first use, so returning to a type reuses its page
     * set.
     */
    private Map<TriggerType, TriggerTypeInfo> editorCache;
	
    public TriggerEditor(TriggerListPanel parent) {
    	super(parent.getProfileSession());
        parentEditor = parent;

        initialize();
 	}
    
    public TriggerEditor(FrontendContext context) {
    	super(context);

        initialize();
    }
    
    
    @Override
    protected void initialize() {
    	super.initialize();
    	
    	editorCache = new HashMap<TriggerType, TriggerTypeInfo>();
    	
    	createPlatformPage();
    	
     	initialized = true;
     }
    
    public List<Trigger> initSources() {
    	// Remote sessions read the triggers from the session configuration's TriggerLog; local
    	// ones use the owning list panel's items.
    	return isRemoteSession() ? getOwnerDialog().getSessionConf().getTriggerLog().getTriggers() : parentEditor.getItems();
    }

    public TriggerType getTriggerType() {
    	return triggerType;
    }
    
    public Trigger getTrigger() {
    	return trigger;
    }
    
    public TriggerTypeInfo getTypeInfo() {
    	return typeInfo;
    }
    
    public MethodTriggerPage getPlatformPage() {
    	// Returns the first MethodTriggerPage among the current pages, or null when there is none
    	// or isWizardDisabled is true.
    	if (!isWizardDisabled()) {
    		for (TriggerConfigPage page : wizardPages) {
        		if (page instanceof MethodTriggerPage) {
        			return (MethodTriggerPage) page;
        		}
        	}    		
    	}
    	
    	return null;
    }
    
   /**
    * Creates a fresh trigger of the chosen type. attach runs before getPages and reset runs before
    * the editor registers as a listener, the same order setTrigger uses. Values load last, with
    * false so the type page is not reloaded.
    */
   public void startDefinition() {
       TriggerType selectedType = platformPanel.getSelectedType();
	   
	   this.typeInfo = lookupTypeInfo(selectedType);
       trigger = selectedType.createTrigger();

       typeInfo.attach(this);
       
       wizardPages = compactPages(typeInfo.getPages());
       
       reset();
       
       trigger.addPropertyChangeListener(this);

       refreshPages(false);    	
    }

   /**
    * Returns the cached info for the type, creating and caching it on the first request.
    */
   private TriggerTypeInfo lookupTypeInfo(TriggerType tt) {
	   TriggerTypeInfo cached = editorCache.get(tt);
	   
	   if (cached == null) {
		   cached = TriggerTypeInfo.forType(tt);
		   
		   editorCache.put(tt, cached);
	   }
	   
	   return cached;
    }
    
    /**
     * A null trigger resets the editor for creating one: type chooser only, with the creation
     * title. A non-null trigger is opened for editing with its type's pages. Both paths return to
     * PLATFORM, clear the dirty and modified flags, then reset and reload every page including the
     * type page.
     */
    public void setTrigger(Trigger trigger) {
        this.trigger = trigger;

        this.setDirty(false);
        this.setModified(false);
        
        clearActivePhase();
        goToPhase(PLATFORM);

        if (trigger == null) {
            wizardPages = null;
            typeInfo = null;
            triggerType = null;
            this.setRestAllowed(true);

            setDialogTitle(FrontendMessages.getMessage("create.trigger.title"));
        }
        else {
        	triggerType = TriggerType.typeOf(trigger);
        	typeInfo = this.lookupTypeInfo(triggerType);
        	typeInfo.attach(this);
        	
        	wizardPages = compactPages(typeInfo.getPages());
        	
        	setDialogTitle(FrontendMessages.getMessage("modify.trigger.title"));
            trigger.addPropertyChangeListener(this);
        }
        
        reset();
        refreshPages(true);
    }
    
    public void refreshPages(boolean loadRest) {
    	// loadRest decides whether the type page reloads as well; the wizard pages always reload
    	// unless isWizardDisabled is true.
    	if (loadRest) {
        	platformPanel.loadValues();
    	}
    	
    	if (!isWizardDisabled()) {
	    	for (TriggerConfigPage panel : wizardPages) {
	    		panel.loadValues();
	    	}
    	}
    }

    @Override
    protected String firstPhase() {
		if (trigger != null) {
			// An existing trigger opens on a wizard page instead of the type chooser. With pages
			// [A, B], a remote session starts on B and a local one on A, so remote editing needs
			// at least two pages.
			int wizardPage = (isRemoteSession() ? 1 : 0);
			
			return wizardPages[wizardPage].getName();
		}
		
		return super.firstPhase();
    }
    
    @Override
    public void onPhaseChanged(String newPhase) {
    	// defineRest is a transit phase: it builds the trigger and advances at once, returning
    	// before currentPage is updated, so that name is never recorded. A switch refused by
    	// canSwitch also returns early and leaves currentPage unchanged.
    	if (newPhase.equals(PLATFORM)) {
    		platformPanel.refreshView();
    	}
        else if (newPhase.equals("defineRest")) {
        	startDefinition();
        	
        	this.advance();
        	
        	return;
        }
        else if (wizardPages != null) {
        	if (!typeInfo.canSwitch(newPhase, currentPage)) {
        		return;
        	}
        		
	    	for (TriggerConfigPage panel : wizardPages) {
	    		if (panel.getName().equals(newPhase)) {
	    			panel.refreshView();
	    		}
	    	}
        }
        
    	currentPage = newPhase;
    }
    
    @Override
    public synchronized void cancel() {
    	// Confirmation is asked only when something was modified, and answering NO keeps the
    	// dialog open. Otherwise the trigger listener is removed and the dirty flag set before the
    	// base class closes the dialog.
    	if (isModified() && Dialogs.showChoice(this, FrontendMessages.getMessage("confirm.cancel.alert"), FrontendMessages.getMessage("discard.trigger.message"), 
    										   ConfirmChoice3.YES, ConfirmChoice3.NO, 3) == ConfirmChoice3.NO) {
    		return;
    	}

    	if (isModified() && SystemEnvironment.isMac()) {
    		// short pause on macOS before closing
    		try {
    			Thread.sleep(300);
    		}
    		catch(InterruptedException ie) {
    			// ignore
    		}
    	}
    	
    	if (trigger != null) {
    		trigger.removePropertyChangeListener(this);
    	}
    	
    	setDirty(true);
    	
    	super.cancel();
    }
    
    @Override
    public void setVisible(boolean visible) {
		// Hiding also unregisters the listener, so a dialog closed by any path stops receiving the
		// trigger's property changes.
		if (!visible && trigger != null) {
			trigger.removePropertyChangeListener(this);
		}

		super.setVisible(visible);
    }

	/**
	 * Rebuilds the phase list: PLATFORM first, then each wizard page as a top-level phase or, if
	 * conditional, as a child phase with a null parent, with every page registered under its name.
	 * Panels are added only once initialize has finished.
	 */
	@Override
	protected void definePhases() {
		this.setRestAllowed(wizardPages == null);
		
        addPhase(PLATFORM, FrontendMessages.getMessage("trigger.type.index.label"));

        if (!isWizardDisabled()) {
        	setDialogTitle(FrontendMessages.getMessage("trigger.wizard.0.title", new Object[] {typeInfo.getType().toString()}));

			for (TriggerConfigPage panel : wizardPages) {
				if (panel.isConditional()) {
					addChildPhase(null, panel.getName(), panel.getPhaseTitle());
		        }
		        else {
		            addPhase(panel.getName(), panel.getPhaseTitle());
		        }
				this.registerPanel(panel, panel.getName());
			}
        }

        if (initialized) {
        	addPages();
        }
	}
	
	protected void createPlatformPage() {
		platformPanel = new TriggerTypePage(this);
		
		addPages();
	}
	
	@Override
	protected boolean allowsBack() {
		return true;
	}

	/**
	 * The type page always comes first, followed by the wizard pages in array order.
	 */
	private void addPages() {
		addPanel(platformPanel);
		
		if (!isWizardDisabled()) {
			for (TriggerConfigPage page : wizardPages) {
	   			addPanel(page);
			}
		}
	}
	
	// turns what is potentially an incompletely filled array with nulls into a fixed size array with no nulls in it
	private TriggerConfigPage[] compactPages(TriggerConfigPage[] provided) {
		if (provided == null) {
			return null;
		}
		
		ArrayList<TriggerConfigPage> provided2 = new ArrayList<TriggerConfigPage>(provided.length);

		for (TriggerConfigPage tcp : provided) {
			if (tcp != null) {
				provided2.add(tcp);
			}
		}

		// For example [p1, null, p2] becomes [p1, p2], and an all-null array gives an empty array
		// rather than null.
		return provided2.toArray(new TriggerConfigPage[0]);
	}

	@Override
	public SettingsItem getItem() {
		return getTrigger();
	}

	/**
	 * The base dialog's generic item accessors map onto the trigger; the cast means only Trigger
	 * items may be passed.
	 */
	@Override
	public void setItem(SettingsItem item) {
		setTrigger((Trigger) item);
	}
	
}
