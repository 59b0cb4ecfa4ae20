/*
 * Base table view that turns telemetry vectors supplied by a subclass into list rows. refresh
 * reads getSourceItems and reuses the existing TelemetryRow for vectors already seen. It then
 * rebuilds the list model and sends the largest descriptor maximum, minus the chart baseline, to
 * the chart as its scale. onInit loads data, onDetach drops the cached rows, and setSuspended
 * turns refresh into a no-op.
 */
package com.zendeno.frontend.telemetry.view;

import com.welneria.framework.gui.ComponentSetup;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.jidesoft.swing.DefaultOverlayable;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.options.views.ViewOptions;
import com.zendeno.frontend.telemetry.views.TelemetrySelection;
import com.zendeno.frontend.ui.Messages;
import com.zendeno.frontend.export.ChartHost;
import com.zendeno.frontend.ui.export.RowData;
import com.zendeno.frontend.ui.export.RowModel;
import com.zendeno.frontend.export.ViewBase;
import com.zendeno.frontend.histogram.ChartModel;
import com.zendeno.frontend.ui.export.histogram.SelectionHandler;
import com.zendeno.frontend.listcell.DetailPopup;
import com.zendeno.frontend.listcell.RepaintingListModel;
import com.zendeno.frontend.listcell.TableView;
import com.zendeno.frontend.ui.export.histogram.model.TelemetryVector;
import com.zendeno.model.data.DataProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.JLabel;

/**
 * Base view for telemetry values.
 */
public abstract class AbstractTelemetryView extends TableView {

    /**
     * Icon for the empty-state overlay shown when no telemetry matches.
     */
    private static final ThemedSvgIcon notAvailableIcon = Dialogs.loadIcon("not_available.svg").derive(ComponentSetup.OVERLAY_ICON_STYLE);

    /**
     * Rows are keyed by vector so they survive refreshes and keep per-row state such as expansion
     * and icon hover.
     */
    private Map<TelemetryVector<Frontend,?>, TelemetryRow> rowMap = new HashMap<>();
    /**
     * Largest descriptor maximum from the last refresh; -1 when the source was empty.
     */
    private int maxValue;
	private boolean suspended;
    private ShowFullViewAction showFullAction;

    public AbstractTelemetryView(ChartHost host) {
		super(host);
	}

    protected abstract Collection<? extends TelemetryVector<Frontend, ?>> getSourceItems();
    
    @Override
    protected RowModel<? extends RowData> createTableModel() {
    	return new TelemetryTableModel(this);
    }
    
	@Override
	protected SelectionHandler createSelectionModel() {
		return new TelemetrySelection(this);
	}

    protected String getText(TelemetryRow row) {
        return row.getVector().getName();
    }
    
	@Override
	public DataProvider getDataProvider() {
		return getProfilingContext().getDataProvider();
	}
	
	protected TelemetryListChart createRowLayout() {
        return new TelemetryListChart(this);
    }
    
    @Override
    public ViewBase.ValueSupplier<ViewOptions> getValueProvider() {
        return () -> new ViewOptions((Frontend) getOwner());
    }

    protected TelemetryDetailPopup createRowRenderer() {
        return new TelemetryDetailPopup(this);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        
        // Created here so it exists once the view's components are built; getShowFullAction
        // returns null before that.
        showFullAction = new ShowFullViewAction(this);
    }
    
    @Override
    protected void onInit() {
        super.onInit();

        reloadData();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        
        rowMap.clear();
    }
    
    public ShowFullViewAction getShowFullAction() {
        return showFullAction;
    }
    
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public void refresh(boolean preserveSelection) {
        // While suspended, the list keeps its previous rows untouched.
        if (suspended) {
            return;
        }

        Collection<? extends TelemetryVector<Frontend,?>> input = getSourceItems();
            
        RepaintingListModel jpListModel = getListModel();
        jpListModel.clear();
        Map<TelemetryVector<Frontend,?>, TelemetryRow> newRowMap = new HashMap<>();
        
        // Starting at -1 leaves -1 for empty input. For example, maxima of 100 and 250 give 250.
        int maxValue = -1;
        for (TelemetryVector<Frontend, ?> telemetryVector: input) {
            TelemetryRow row = getOrCreateRow(telemetryVector);
            jpListModel.addElement(row);
            newRowMap.put(telemetryVector, row);
            maxValue = Math.max(maxValue, telemetryVector.getDescriptor().getMaxValue());
        }
    	this.maxValue = maxValue;
    	
    	// Replacing the map drops rows for vectors no longer supplied; if such a vector returns
    	// later, it gets a fresh row.
    	rowMap = newRowMap;

        updateView();
        revalidateView();
        
        // Runs after updateView so that selection is restored against the rebuilt rows.
        if (preserveSelection) {
            ((TelemetryListChart) getChart()).restoreSelection();
        }
    }

	private TelemetryRow getOrCreateRow(TelemetryVector<Frontend, ?> telemetryVector) {
		// Reuses the cached row for a known vector; otherwise it creates a new row bound to this
		// view's chart.
		return Objects.requireNonNullElseGet(rowMap.get(telemetryVector), () -> new TelemetryRow(telemetryVector, (TelemetryListChart) getChart()));
	}

	private void updateView() {
		resetLayout();
        ((ChartModel)getChart()).setMaxValue(maxValue - ((TelemetryListChart) getChart()).getBaseline());
	    getRowList().fireContentsChanged();
	}

	@Override
	protected void setEmptyState(DefaultOverlayable jidePanel, JLabel jLabel, boolean hasData) {
	    ((TelemetryListChart) getChart()).getMainPanel().setVisible(hasData);
	    ((TelemetryListChart) getChart()).getAxisPanel().setVisible(hasData);
	    // With no data, the chart and axis panels are hidden and an overlay with icon and message
	    // appears instead.
	    if (hasData) {
	        jidePanel.setOverlayVisible(false);
	    }
	    else {
	        jLabel.setIcon(notAvailableIcon);
	        jLabel.setText(Messages.get("no.matching.telemetries.label"));
	        jidePanel.setOverlayVisible(true);
	    }
	}

	
    protected boolean isInRow(TelemetryRow row, int y, int rowY) {
        return ((TelemetryListChart) getChart()).getRenderer().contains(row, y, rowY);
    }

    public void showFullView() {
        // Only the first selected row is used, and nothing happens without a selection.
        TelemetryRow row = (TelemetryRow) getSelection().getFirst();
        if (row != null) {
            showDetails(row);
        }
    }
    
    protected TelemetryVector<Frontend,?> getSelectedItem() {
    	TelemetryRow row = (TelemetryRow) getSelection().getFirst();
        if (row != null) {
            return row.getVector();
        }
        return null;
    }

    @Override
    protected DetailPopup createEventHandler() {
        return createRowRenderer();
    }

	/**
	 * These ListEntry overrides cast to TelemetryRow and forward to the typed versions above.
	 */
	@Override
	protected boolean isInRow(com.zendeno.core.data.ListEntry item, int y, int rowY) {
		return isInRow((TelemetryRow) item, y, rowY);
	}

	@Override
	protected String getText(com.zendeno.core.data.ListEntry item) {
		return getText((TelemetryRow) item);
	}

	@Override
	protected ChartModel createAdapter() {
		return createRowLayout();
	}
}
