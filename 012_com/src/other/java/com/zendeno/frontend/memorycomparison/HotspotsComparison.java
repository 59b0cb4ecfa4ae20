/*
 * Memory allocation hot-spot comparison tab. loadSettings reads the class selection, liveness type
 * and filter mode from the stored properties; collectSnapshot then, for each snapshot index,
 * resolves the selection against that session, sends a hot-spot request and keeps the returned
 * roots as that index's comparison context. createTable passes the superclass's spots to an
 * InstanceView.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.message.ClassFilter;
import com.zendeno.core.comm.message.LightRequest;
import com.zendeno.core.comm.message.LivenessType;
import com.zendeno.core.comm.messages.AllocationHotspotsMessage;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotSession;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison.view.ComparisonViewModel;
import com.zendeno.frontend.comparison.model.ComparisonContext;
import com.zendeno.frontend.comparison.view.model.table.HotSpotComparisonTab;
import com.zendeno.frontend.view.BaseGraphPanel;
import com.zendeno.frontend.aggregation.FilterMode;

import java.util.Map;

public class HotspotsComparison extends HotSpotComparisonTab {

	public HotspotsComparison(ComparisonViewModel owner, ComparisonWindow context) {
		super(owner, context);
	}
	
	public String getSettingsKey() {
        return HOTSPOTS_SETTINGS_KEY;
    }

	protected BaseGraphPanel<ComparisonWindow> createTable() {
		return new InstanceView(this, getSpots());
	}
	
	public int getFlags() {
		// Same extra flag bits as the call-tree comparison.
		return super.getFlags() | 1 | 8 | 2;
	}
	
    public void loadSettings() {
        super.loadSettings();
        
        Map properties = getInfo().getProperties();
        firstClassSelection = (ClassFilter)getProperty("firstClassSelection", properties);
		// Without a stored liveness type, reachable objects are used.
		livenessType = (LivenessType)getPropertyOr("livenessType", 
			properties, LivenessType.REACHABLE);
		// A missing entry leaves the mode null, which counts as no removal below.
		filteredClasses = (FilterMode)getProperty("filteredClasses", properties);
    }
    
    public void collectSnapshot(int selectedIndex, SnapshotSession session) throws SnapshotException {
        super.collectSnapshot(selectedIndex, session);
        
        // Only FilterMode.ALL asks for filtered classes to be removed; any other mode or null
        // keeps them.
        boolean removeFiltered = filteredClasses == FilterMode.ALL;
		// The class selection is resolved per session, so each request holds class ids of its own
		// snapshot.
		LightRequest request = new LightRequest(true, 
				getAggregationSettings(), livenessType, null, false, 
            	ClassSelectionResolver.resolveClassSelection(session, firstClassSelection), 
				removeFiltered);
        AllocationHotspotsMessage answer = (AllocationHotspotsMessage)session.sendRequest(CommandType.ALLOCATION_HOTSPOT_UPDATE, request);
        setComparisonContext(selectedIndex, 
        		new ComparisonContext(answer.getRoots(), session.getClassInfos(), 
        		    session.getProfileInfo(),
                    createSummary(session)));
    }
    
    private LivenessType livenessType;
    private ClassFilter firstClassSelection;
    private FilterMode filteredClasses;
    
    private static final String HOTSPOTS_SETTINGS_KEY = "zendeno.comparisons.memory.hotspots";
}
