/*
 * Abstract list selector that shows dump entries with the newest at the top; subclasses supply the
 * request type, spec, result class and options. startDump sends a request through the session's
 * connection with onDataReceived as the callback, and that callback queues all UI work on the
 * Swing event thread: it hides progress, tells the host, inserts the entries and, for a snapshot,
 * ties the first received entry to the DumpSession registered when the request was sent.
 * sessionsByEntry is filled there and drained in itemsRemoved and itemsCleared. setupComponents
 * creates the map and the progress panel, so it must have run before any dump, progress or removal
 * call.
 */
package com.zendeno.frontend.dump.ui;

import com.welneria.framework.gui.FrameworkAction;
import com.welneria.framework.gui.InputDialog;
import com.welneria.framework.gui.renderer.ListRenderer;
import com.welneria.framework.gui.renderer.StyledListRenderer;
import com.welneria.framework.gui.selector.action.EditAction;
import com.welneria.framework.gui.selector.action.RemoveAction;
import com.welneria.framework.gui.selector.list.AbstractListSelector;
import com.jidesoft.swing.InfiniteProgressPanel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.agent.operation.DumpOperation;
import com.zendeno.core.command.DumpRequestType;
import com.zendeno.core.command.result.DumpResult;
import com.zendeno.core.model.DumpEntry;
import com.zendeno.core.model.DumpSession;
import com.zendeno.core.model.DumpSpec;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.StyleResolver;
import com.zendeno.frontend.export.TimeFormatter;
import com.zendeno.frontend.export.ViewComponent;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

import net.miginfocom.swing.MigLayout;

/**
 * T is the entry type shown in the list; D is the options object that startDump passes to
 * createRequest.
 */
public abstract class DumpSelectorPanel<T extends DumpEntry,D> extends AbstractListSelector<T> {
	
	public enum DumpMode {
		DEFAULT
	}
	
	/**
	 * Callbacks from the panel: onSelect on every selection change, beforeNewDump just before each
	 * request is sent, and dataReceived on the event thread before new entries are inserted.
	 */
	public interface DumpHost<T extends DumpEntry> {
		
		void onSelect(T item);
		
	    ViewComponent<FrontendSession> getContext();
		
		List<FrameworkAction> getPanels();

		void refresh();

		default void beforeNewDump() {
		}
		
		default void dataReceived(List<T> items ) {
			getContext().fireStateChanged("enabled");
		}
	}
	
	public static final String DUMPS_NAME = "dumps";
	
	/**
	 * Returned by getPreferredSize whatever the content, so the panel asks for only 10x10.
	 */
	private static final Dimension PREFERRED_SIZE = new Dimension(10,10);
	
	private DumpHost<T> host;
	/**
	 * Snapshot flag of the latest startDump; onDataReceived reads it to choose between selecting
	 * the top row and keeping the old selection, and to decide whether to bind pendingSession.
	 */
	private boolean dumpRequested;
	/**
	 * Session created by the latest snapshot request, held until a non-empty result binds it; a
	 * second snapshot before data arrives overwrites it.
	 */
	private DumpSession pendingSession;
	/**
	 * Links the first entry of a snapshot result to its session, so removing that entry also
	 * removes the session from the StyleResolver.
	 */
	private Map<T,DumpSession> sessionsByEntry;
	private InfiniteProgressPanel progressPanel;
	
    public DumpSelectorPanel(DumpHost<T> host) {
    	super(host.getContext());
    	this.host = host;
    }

	public abstract String getListTitle();
	
	public abstract String getDescription();
	
	protected abstract String getEditLabel();
	
	protected abstract Class<T> getItemClass();

	protected abstract String getLabelText();

	protected abstract DumpSpec getDumpSpec();

	protected abstract DumpRequestType getRequestType();

	protected abstract DumpOperation createRequest(boolean snapshot, D options);

	protected abstract Class<? extends DumpResult<T>> getResultClass();
	
	protected abstract D getDefaultOptions();
	
	@Override
	public EditAction getEditAction() {
		return super.getEditAction();
	}
	
    /**
     * Each item is inserted at index 0, so the last item of the batch ends on top: [a, b] gives b
     * at row 0 and a at row 1. The selection is captured before inserting because every insert
     * shifts the old rows down.
     */
    public void refreshItems(List<T> items, boolean doScroll) {
		int lastListIndex = getLastSelectedIndex();
		int[] lastSelected = getSelectedRows();
		boolean wasEmpty = getItemCount() == 0;
		for (T item : items) {
			insertItem(item, 0);
		}
		restoreSelection(items, doScroll, lastListIndex, lastSelected);
		if (!doScroll && wasEmpty) {
			selectIndex(0, true);
		}
	}

	/**
	 * Without scrolling, the old selection is moved down by the batch size so the same entry stays
	 * selected: last index 2 plus 3 new items gives 5. With scrolling, or when nothing was
	 * selected, the top row is selected.
	 */
	protected void restoreSelection(List<T> items, boolean doScroll, int lastListIndex, int[] lastSelected) {
		if (doScroll) {
			selectIndex(0, true);
		} else if (lastListIndex >= 0) {
			selectIndex(lastListIndex + items.size(), true);
		} else {
			selectIndex(0, true);
		}
	}

	/**
	 * Builds the list in selection order by indexing getItems() with each selected row.
	 */
	public List<T> getSelectedItems() {
		List<T> items = new ArrayList<>();
		List<T> model = getItems();
		for(int i : getSelectedRows()) {
			items.add(model.get(i));
		}
		return items;
	}
	
    @Override
	protected void setupComponents() {
    	super.setupComponents();
    	
    	// Created here rather than in the constructor, together with progressPanel below.
    	sessionsByEntry = new HashMap<>();
    	
    	// the last selected row cannot be deselected
	    setListSelectionModel(new DefaultListSelectionModel() {
	        {
	            setSelectionMode(MULTIPLE_INTERVAL_SELECTION);
	        }
	        
	        // Example: with rows 1 and 3 selected, removing 3 leaves 1 selected; a further attempt
	        // to remove 1 does nothing.
	        public void removeSelectionInterval(int index0, int index1) {
	            if (getSelectedIndices().length > 1) {
	                super.removeSelectionInterval(index0, index1);
	            }
	        }
	    });
	    
	    // Gives the spinner a fixed 20x20 preferred size in the header; it starts stopped and
	    // hidden until showProgress.
	    progressPanel = new InfiniteProgressPanel() {
	    	@Override
	    	public Dimension getPreferredSize() {
	    		return new Dimension(20, 20);
	    	}
	    };
	    progressPanel.stop();
	    progressPanel.setVisible(false);
	}
    
    @Override
    protected String getSelectorKey() {
    	return DUMPS_NAME;
    }

	@Override
	protected void updateActions() {
    	super.updateActions();
    	
		// Editing works on a single entry, so the action is enabled only when exactly one row is
		// selected.
		getEditAction().setEnabled(getSelectedRows().length == 1);
	}

	@Override
	protected boolean isEditable() {
		return true;
	}

	@Override
	protected String getTitle() {
		return getListTitle();
	}
	
	@Override
	protected String getSubtitle() {
		return getDescription();
	}
	
	@Override
	protected ListRenderer createRenderer() {
		return new TimeLabelRenderer();
	}
	
    @Override
	protected boolean isSortable() {
		return false;
	}
	
    @Override
	protected boolean isFilterable() {
		return false;
	}
    
    @Override
	protected boolean isDraggable() {
		return false;
	}
    
    @Override
	public RemoveAction getRemoveAction() {
		return super.getRemoveAction();
	}
    
    @Override
    public Dimension getPreferredSize() {
    	return PREFERRED_SIZE;
    }
    
	@Override
	public void valueChanged(ListSelectionEvent e) {
		super.valueChanged(e);

		int lastListIndex = getLastSelectedIndex();
		T item = null;
		List<T> model = getItems();
		// The last selected index is clamped to the last model index: with 3 items, index 5 maps
		// to item 2. An empty model or no selection gives a negative index, and the host receives
		// null.
		int modelIndex = Math.min(model.size() - 1, lastListIndex);
		if (modelIndex >= 0) {
			item = model.get(modelIndex);
		}
		host.onSelect(item);
	}

    @Override
	protected void editSelected() {
    	T entry = (T) getSelectedItem();
    	if (entry == null) {
    		return;
    	}
    	String oldText = entry.getLabel();
    	String newText = new InputDialog(host.getContext().getParentWindow())
    		.title(DumpMessages.getString("edit.label.title"))
    		.label(getEditLabel())
    		.initialValue(oldText)
    		.showDialog();
    	// A cancelled dialog (null) or unchanged text leaves the entry alone; only a real change
    	// calls itemChanged.
    	if (newText != null && !newText.equals(oldText)) {
    		entry.setLabel(newText);
			itemChanged(entry);
    	}
	}
    
    @Override
    public void modified() {
    	super.modified();
    	
		// Once the last entry is gone, the session is told its dumps were removed and the host
		// refreshes.
		if (getItemCount() == 0) {
			host.getContext().getSession().dumpsRemoved();
			host.refresh();
		}
    }
    
    public void showProgress() {
    	// The visibility check keeps repeated calls from restarting the animation.
    	if (!progressPanel.isVisible()) {
        	progressPanel.start();
        	progressPanel.setVisible(true);
    	}
    }
    
    public void hideProgress() {
    	if (progressPanel.isVisible()) {
        	progressPanel.stop();
        	progressPanel.setVisible(false);
    	}
    }
    
    private class TimeLabelRenderer extends StyledListRenderer {
		
		@Override
		protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			clearStyleRanges();
			
			T e = getItemClass().cast(value);
			StringBuilder b = new StringBuilder();
			
			// Time is shown relative to the connection's start time, and the difference is passed
			// to TimeFormatter with the MICROSECONDS unit.
			long relativeTime = e.getTime() - ((FrontendSession) host.getContext().getRootView().getSession()).getConnection().getStartTime();
			
			b.append(FrontendMessages.getMessage("at.0.time.label", new Object[]{TimeFormatter.format(relativeTime, true, TimeFormatter.TimeUnit.MICROSECONDS)}));
			
			String caption = e.getLabel();
			// A blank label adds nothing; otherwise it is appended in brackets after the time.
			if(caption.isBlank() == false) {
				b.append(" [").append(caption).append("]");
			}
			
			StyledLabelBuilder.setStyledText(this, b.toString());
		}
	}
    
   	public Component createHeaderPanel() {
		List<FrameworkAction> actions = host.getPanels();
		// First row: label, a pushing gap, the spinner, then up to four button columns with no
		// gaps between them; each host action gets its own full-width row below.
		JPanel headerPanel = new JPanel(new MigLayout("insets 5, fillx", "[]unrel:push[]para[]0[]0[]0[]", "[]"));
		JLabel label = new JLabel(getLabelText());
		headerPanel.add(label, "gapright 5");
		headerPanel.add(progressPanel);
		addButtons(headerPanel);
		for (FrameworkAction action : actions) {
			JButton actionButton = action.createButton();
			actionButton.setHorizontalAlignment(SwingConstants.LEADING);
			headerPanel.add(actionButton, "newline, spanx, growx");
		}
		return headerPanel;
	}

	/**
	 * Hook for the header's toolbar buttons; by default it adds edit and remove.
	 */
	protected void addButtons(JPanel headerPanel) {
		headerPanel.add(getEditAction().createToolbarButton(false));
		headerPanel.add(getRemoveAction().createToolbarButton(false));
	}
	
	public void dump(boolean snapshot) {
		// Uses the subclass's default options.
		startDump(snapshot, getDefaultOptions());
	}
	
	/**
	 * host.beforeNewDump runs before the request is sent. For a snapshot, a DumpSession is built
	 * from the spec and the resolver's timestamp, registered with this panel as owner, and kept
	 * pending until data arrives.
	 */
	public void startDump(boolean snapshot, D options) {
		FrontendSession session = host.getContext().getSession();
		host.beforeNewDump();
		session.getConnection().execute(getRequestType(), createRequest(snapshot, options), getResultClass(), this::onDataReceived);
		dumpRequested = snapshot;
		if (snapshot) {
			StyleResolver r = session.getStyleResolver();
			DumpSession dumpSession = new DumpSession(getDumpSpec(), r.getTimestamp());
			r.addSession(dumpSession, this);
			pendingSession = dumpSession;
		}
	}
	
	private void onDataReceived(DumpResult<T> result) {
	    // An empty result is dropped entirely, so the progress spinner and selection stay as they
	    // are.
	    if (!result.getEntries().isEmpty()) {
	        SwingUtilities.invokeLater(() -> {
	            hideProgress();
	            List<T> d = result.getEntries();
	            host.dataReceived(d);
	            refreshItems(d, dumpRequested);
	            if (dumpRequested && pendingSession != null) {
	            	if (d.isEmpty() == false) {
		            	// The pending session is bound to the first entry of the result and
		            	// cleared, so later results do not rebind it.
		            	sessionsByEntry.put(d.getFirst(), pendingSession);
		            	pendingSession = null;
	            	}
	            }
	        });
	    }
	}
	
	@Override
	protected void itemsRemoved(int[] indices, List<T> entries) {
		super.itemsRemoved(indices, entries);
	
		StyleResolver sr = host.getContext().getSession().getStyleResolver();
		// Only removed entries that own a session cause a StyleResolver removal; the others are
		// skipped.
		for(T e : entries) {
			DumpSession s = sessionsByEntry.remove(e);
			if (s != null) {
				sr.removeSession(s, sr);
			}
		}
	}
	
	@Override
	protected void itemsCleared() {
		super.itemsCleared();
		
		// Forgets every entry-to-session link; unlike itemsRemoved it makes no StyleResolver
		// calls.
		sessionsByEntry.clear();
	}
}
