/*
 * Base for the frontend's top-level views. It shows its sections through the frame's session view
 * and passes each lifecycle event on to the sections it holds. The profile-data and attach hooks
 * are empty here, so subclasses such as CpuView and HeapWalkerView fill them in only where they
 * need them.
 */
package com.zendeno.frontend.views;

import com.zendeno.core.model2.ProfileData;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.SectionContainer;

import java.util.Iterator;

public abstract class BaseView extends SectionContainer {
    /**
     * Default availability with every flag left false. Only the open-session check and the
     * snapshot and perfino restrictions in ViewAvailability then apply.
     */
    public static final ViewAvailability sharedAvailability = new ViewAvailability();
    
	public BaseView(FrontendFrame frame, IconResources state) {
		super(frame, state);
	}

	/**
	 * The view's title is the name it was given with setPanelName.
	 */
	@Override
	public String getPanelTitle() {
		return getTitle();
	}
	
	/**
	 * Sections are shown by selecting them in the frame's session view navigator.
	 */
	@Override
	public void addSectionItem(BaseViewPanel v) {
		((FrontendFrame) getSession()).getSessionView().setPage(v);
	}
	
	/**
	 * Runs when the set of sections changes, so that the navigator in the frame's session view
	 * lists the current sections.
	 */
	@Override
	public void onSectionsChanged() {
		((FrontendFrame) getSession()).getSessionView().refreshNavigator();
	}

	/**
	 * Empty hook. CpuView hands the data to its tracer section here, and HeapWalkerView writes
	 * heap walker state into it.
	 */
	public void addProfileData(ProfileData profileData) {
	}

	public void removeProfileData(ProfileData profileData) {
	}

    /**
     * Empty hook. HeapWalkerView overrides it to refresh its walker while the walker is analyzing.
     */
    public void onAttach() {
    }
    
	/**
	 * Each on* method below calls the method of the same name on every entry of getSectionList, in
	 * list order. Every entry is cast to BaseViewPanel.
	 */
	public void onShow() {
		for (Iterator it = getSectionList().iterator(); it.hasNext();) {
			((BaseViewPanel) it.next()).onShow();
		}
	}

	public void onClear() {
		for (Iterator it = getSectionList().iterator(); it.hasNext();) {
			((BaseViewPanel) it.next()).onClear();
		}
	}
	
	public void onSessionStart() {
		for (Iterator it = getSectionList().iterator(); it.hasNext();) {
			((BaseViewPanel) it.next()).onSessionStart();
		}
	}
	
    public void onRefresh() {
        for (Iterator it = getSectionList().iterator(); it.hasNext();) {
            ((BaseViewPanel) it.next()).onRefresh();
        }
    }

    public void onSessionStop() {
		for (Iterator it = getSectionList().iterator(); it.hasNext();) {
			((BaseViewPanel) it.next()).onSessionStop();
		}
	}

    public void onSnapshotUnload() {
        for (Iterator it = getSectionList().iterator(); it.hasNext();) {
            ((BaseViewPanel) it.next()).onSnapshotUnload();
        }
    }

	public void onRecordingChange() {
        for (Iterator it = getSectionList().iterator(); it.hasNext();) {
            ((BaseViewPanel) it.next()).onRecordingChange();
        }
	}
}
