/*
 * Tabbed dialog that groups the five profiling settings tabs for the selected session, with one
 * cached instance per owner window. layoutDialog adds the tabs in display order. onCancel first
 * runs the base handling, then, if isChanged reports edits, clears the session description,
 * refreshes the main windows and resynchronizes the live session. Under the Aqua look and feel the
 * preferred size is fixed at 800 by 750.
 */
package com.zendeno.frontend.cpusettings;

import com.app.ui.BaseDialog;
import com.app.ui.CascadeFrame;
import com.app.core.PlatformInfo;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.GuiFrontend;
import com.zendeno.frontend.sessions.AppServices;
import com.zendeno.frontend.classpath.SettingsDialog;

import java.awt.Window;
import java.util.WeakHashMap;

public class ProfilingSettingsDialog extends SettingsDialog {
    

	// help key of this dialog
	private static final String settingsKey = "zendeno.sessions.profiling.settings";
	
	/**
	 * Owner windows are held as weak keys, one dialog per owner.
	 */
	private static WeakHashMap<Window, ProfilingSettingsDialog> instances = new WeakHashMap<Window, ProfilingSettingsDialog>();
	
	/**
	 * Returns the cached dialog for owner, creating and caching it on first request; owner must be
	 * a CascadeFrame or a BaseDialog, since any other window fails the cast with
	 * ClassCastException.
	 */
	public static ProfilingSettingsDialog getInstance(Window owner, GraphModel frontend) {
		ProfilingSettingsDialog dialog = instances.get(owner);
		if (dialog == null) {
			if (owner instanceof CascadeFrame) {
				dialog = new ProfilingSettingsDialog((CascadeFrame)owner, frontend);
			} else {
				dialog = new ProfilingSettingsDialog((BaseDialog)owner, frontend);
			}
			instances.put(owner, dialog);			
		}
		return dialog;
	}
	
	public ProfilingSettingsDialog(CascadeFrame owner, GraphModel frontend) {
		super(owner, frontend);
		buildDialog();
	}
	
	public ProfilingSettingsDialog(BaseDialog owner, GraphModel frontend) {
		super(owner, frontend);
		buildDialog();
	}
	
	protected String getHelpKey() {
		return settingsKey;
	}
	
	@Override
	protected String getDialogTitle() {
		return "Profiling Settings";
	}

    /**
     * The tabs appear in the order added here, and each panel gets this dialog as its constructor
     * argument.
     */
    protected void layoutDialog() {
        super.layoutDialog();

        addTab("Method Call Recording", new CpuSettingsPage(this));
        addTab("Java Subsystems", new SubsystemsProfilingPanel(this));
        addTab("Memory Profiling", new MemoryProfilingPanel(this));
        addTab("Thread Profiling", new ThreadProfilingPanel(this));
        addTab("Miscellaneous", new MiscProfilingPanel(this));
    }
	
	protected void onCancel() {
		super.onCancel();
		GraphModel frontendBase = getFrontend();
		
		if (frontendBase instanceof GuiFrontend) {
			GuiFrontend realFrontend = (GuiFrontend)frontendBase;
			if (isChanged()) {
				getSelection().setDescription("");
				AppServices.getInstance().refreshMainWindows();
				// Identity comparison: only synchronizes when the edited selection is the same
				// object as the frontend's current session.
				if (realFrontend.getSession() == getSelection()) {
					realFrontend.synchronizeConfig();
				}					
			}
		}		
	}
	
	protected int getPreferredWidth() {
		if (PlatformInfo.isAquaLookAndFeel()) {
			return 800;
		} else {
			return super.getPreferredWidth();
		}
	}

	protected int getPreferredHeight() {
		if (PlatformInfo.isAquaLookAndFeel()) {
			return 750;
		} else {
			return super.getPreferredHeight();
		}
	}

    

}
