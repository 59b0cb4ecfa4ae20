/*
 * Top-level view holding one heap walker section. addProfileData copies the walker's analyzing,
 * retained-disabled and deep-disabled states into a ProfileData. removeProfileData goes the other
 * way and applies the data's options to the walker. Its availability skips the snapshot checks,
 * and onAttach refreshes the walker only while it is analyzing.
 */
package com.zendeno.frontend.views;

import com.zendeno.core.model2.ProfileData;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.IconResources;

import javax.swing.Icon;

public class HeapWalkerView extends BaseView {
    public static final String displayName = "Heap walker";

    private static final String viewKey = "zendeno.views.heapwalker";

    private static final Icon icon = FrontendUtil.loadImage("heapwalker_16.png");
    private static final Icon largeIcon = FrontendUtil.loadImage("heapwalker_32.png");

    private com.zendeno.frontend.views.heapwalker.HeapWalkerView heapWalker;

    /**
     * Only the snapshot checks are turned off, so the snapshot, HPROF and PHD restrictions never
     * apply. The perfino and open-session checks still do.
     */
    private static IconResources createViewState() {
        ViewAvailability state = new ViewAvailability();
        state.setSnapshotChecksDisabled(true);
        return state;
    }
    
    public HeapWalkerView(FrontendFrame frame) {
        super(frame, createViewState());
        setPanelName(displayName);
    }
    
    @Override
    public Icon getIcon(boolean large) {
        return large ? largeIcon : icon;
    }
    
	@Override
	public String getPanelTitle() {
	    return viewKey;
	}

    public com.zendeno.frontend.views.heapwalker.HeapWalkerView getHeapWalker() {
        return heapWalker;
    }
    
    public void refreshHeapWalker() {
        heapWalker.refresh();
    }

	@Override
	public void addProfileData(ProfileData profileData) {
        profileData.setEnabled(heapWalker.isAnalyzing());
        profileData.setPaused(heapWalker.isRetainedDisabled());
        profileData.setSealed(heapWalker.isDeepDisabled());
	}

	@Override
	public void removeProfileData(ProfileData profileData) {
        heapWalker.applyOptions(profileData);
	}
    
	@Override
	public void onAttach() {
        // While the walker is not analyzing, attaching does nothing.
        if (heapWalker.isAnalyzing()) {
            heapWalker.refreshView();
        }
    }
    
	/**
	 * heapWalker stays null until this runs, and the getters and hooks above dereference it.
	 */
	@Override
	protected void createCards() {
	    super.createCards();
        heapWalker = new com.zendeno.frontend.views.heapwalker.HeapWalkerView(this);
	}

	@Override
	protected void layoutPanel() {
	    super.layoutPanel();
        registerSection(heapWalker);
	}
}
