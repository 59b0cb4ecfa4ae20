/*
 * Start/stop recording action for a single probe. It is built on the common name action base,
 * which receives the icons, texts and bookmark types through the overrides here. Toggling sets the
 * recording state on the manager's probe at this descriptor's index. Labels show the display name
 * in actions and descriptions, and the type name in toolbar texts.
 */
package com.zendeno.frontend.view.action;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.util.ArgumentSplitter;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.probe.ui.ProbeDescriptor;
import com.zendeno.frontend.views.ProbeManager;
import com.zendeno.frontend.views.toolbar.freeze.CommonNameAction;

import javax.swing.Icon;

public class RecordProbeAction extends CommonNameAction {
	private static final Icon startIcon= FrontendUtil.loadImage("record_probe_16.png");
	private static final Icon startLargeIcon=FrontendUtil.loadImage("record_probe_24.png");
	private static final Icon stopIcon=FrontendUtil.loadImage("stop_probe_16.png");
	private static final Icon stopLargeIcon =FrontendUtil.loadImage("stop_probe_24.png");
	private ProbeDescriptor probe;
	private ProbeManager manager;
	
	public RecordProbeAction(ProbeDescriptor probe, ProbeManager manager) {
		// The base class is constructed with the manager's owner frame, so the manager must not be
		// null.
		super(manager.getOwner());
		this.probe=probe;
		this.manager=manager;
		
		// Set before initAction(), and after probe and manager are assigned, so the overrides
		// initAction may call already have their fields.
		putValue("commonIcon", probe.getIcon());
		
		initAction();
		
		
	}

	@Override
	protected void applyState(boolean start, BaseFrame owner) {
		// The probe is looked up by index on each state change instead of being held as a field.
		manager.getProbeAt(probe.getIndex()).setRecording(start);
		
	}

	@Override
	protected BookmarkType getBookmarkType(boolean start) {
		// A start produces a record-start bookmark; any stop produces a record-stop bookmark.
		if(start) {
			return BookmarkType.RECORD_PROBE_START;
		}
		
		return BookmarkType.RECORD_PROBE_STOP;
	}

	@Override
	protected String getRecordingDescription(boolean start) {
		// Both messages take the display name as argument 0.
		String name = probe.getDisplayName();

		if (start) {
			return FrontendMessages.getMessage("started.0.recording.description", new Object[]{name});
		}

		return FrontendMessages.getMessage("stopped.0.recording.description", new Object[]{name});
	}

	@Override
	protected Icon getStartIcon() {
		return startIcon;
	}

	@Override
	protected Icon getStartLargeIcon() {
		return startLargeIcon;
	}

	@Override
	protected Icon getStopIcon() {
		return stopIcon;
	}

	@Override
	protected Icon getStopLargeIcon() {
		return stopLargeIcon;
	}

	@Override
	public String getGroupName() {
		return probe.getGroup();
	}

	@Override
	protected String showOffState() {
		String name=probe.getDisplayName();
		if(name!=null) {
			return name;
		}
		return probe.getGroup();
		
	}

	@Override
	public String getRecordActionName() {
		String displayName=probe.getDisplayName();
		// Action names and toolbar texts quote with quoteText; descriptions use quoteHtml.
		return FrontendMessages.getMessage("record.probe.0.action", new Object[]{ArgumentSplitter.quoteText(displayName)});

	}

	@Override
	protected String getRecordToolbarText() {
		// Toolbar texts use the type name, whereas action names and descriptions use the display
		// name.
		String typeName=probe.getTypeName();
		return FrontendMessages.getMessage("record.probe.0.toolbar", new Object[]{ArgumentSplitter.quoteText(typeName)});
	}

	@Override
	protected String getRecordDescription() {
		return FrontendMessages.getMessage("record.probe.0.description", new Object[]{ArgumentSplitter.quoteHtml(probe.getDisplayName())});
	}

	@Override
	public String getStopActionName() {
		return FrontendMessages.getMessage("stop.probe.0.action", new Object[]{ArgumentSplitter.quoteText(probe.getDisplayName())});
	}

	@Override
	protected String getStopToolbarText() {
		return FrontendMessages.getMessage("stop.probe.0.toolbar", new Object[]{ArgumentSplitter.quoteText(probe.getTypeName())});
	}

	@Override
	protected String getStopDescription() {
		return FrontendMessages.getMessage("stop.probe.0.description", new Object[]{ArgumentSplitter.quoteHtml(probe.getDisplayName())});
	}

	
}
