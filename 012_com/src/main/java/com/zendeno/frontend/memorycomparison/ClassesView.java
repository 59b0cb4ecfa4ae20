/*
 * Table view of the per-class rows of an objects comparison: the rows go into its ClassTableModel
 * at construction, its settings come from the embedded engine through AppServices, and its
 * aggregation settings come from the comparison that created it.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.core.comm.message.AggregationSettings;
import com.zendeno.frontend.app.AppServices;
import com.zendeno.frontend.settings.LegendModel;
import com.zendeno.model.ConfigNode;
import com.zendeno.frontend.settings.ObjectsComparisonSettings;
import com.zendeno.frontend.settings.ObjectsComparisonSettings2;
import com.zendeno.frontend.hotspot.BarTableModel;
import com.zendeno.frontend.comparison.view.model.table.ComparisonTableView;
import com.zendeno.frontend.view.table.model.TableModelBase;

import java.util.ArrayList;

public class ClassesView extends ComparisonTableView {

	public ClassesView(ObjectsComparison comparison, ArrayList<ComparisonRow> objects) {
		super(comparison);
		
		// The field is set only after super(...) returns, so it is still null while the superclass
		// constructor runs.
		this.comparison = comparison;
		
		((BarTableModel)getTableModel()).setRows(objects);
	}
	
	public LegendModel getAggregation() {
	    return aggregationLevel;
	}

	public ObjectsComparisonSettings getSettings() {
		return AppServices.getInstance().getEmbeddedEngine().getObjectsComparisonSettings();
	}

	protected String getTitle() {
		return "Classes";
	}

	protected BarTableModel createTableModel() {
		return new ClassTableModel(this);
	}

	protected AggregationSettings getSession() {
		return comparison.getAggregationLevel();
	}

	protected void initialize() {
		super.initialize();
		
        // The settings object exists only when canDock() is true; otherwise getAggregation returns
        // null.
        if (canDock())
	        aggregationLevel = new ObjectsComparisonSettings2(getContext());
    }

    public ConfigNode getSelectedItem() {
		return getSettings();
	}

    /**
     * Both factory methods create a new ClassTableModel.
     */
    protected TableModelBase createTableView() {
        return createTableModel();
    }

    private ObjectsComparison comparison;
    private ObjectsComparisonSettings2 aggregationLevel;

}
