/*
 * Session selection dialog that imports the checked sessions from a caller-supplied ConfigManager
 * into the global one. setSessionManager must be called before the dialog is shown, because the
 * base dialog reads the session list from getCredentials when it becomes visible. After the base
 * applySize accepts the selection, each session gets a fresh id from the global manager and is
 * appended to its list. The configuration is then saved asynchronously.
 */
package com.zendeno.frontend.sessiontransfer;

import com.welneria.framework.gui.BaseFrame;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;

import java.util.List;

public class ImportSessionsDialog extends SessionSelectDialog
{
	private ConfigManager sessionManager;

	public ImportSessionsDialog(BaseFrame owner)
	{
		super(owner);
	}

	public void setSessionManager(ConfigManager sessionManager)
	{
		this.sessionManager = sessionManager;
	}

	@Override
	protected ConfigManager getCredentials()
	{
		return sessionManager;
	}

	@Override
	protected String getEmptySelectionMessage()
	{
		return FrontendMessages.getMessage("no.session.selected.import.message");
	}

	@Override
	protected String createTitle()
	{
		return FrontendMessages.getMessage("select.sessions.for.import.title");
	}

	@Override
	protected void applySize()
	{
		super.applySize();

		if (isVisible())
			return;

        // This local is the global target manager and shadows the source manager field.
        ConfigManager sessionManager = ConfigManager.getInstance();
        List<SessionConfig2> sessions = getSelectedSessions();
        for (SessionConfig2 session : sessions)
        {
            // imported sessions get new ids in the target configuration
            session.setId(sessionManager.newSessionId());
            sessionManager.getSessions().add(session);
        }
        sessionManager.saveAsync();
        // The success message reports the number of imported sessions.
        DialogUtil.showMessage(getParent(), FrontendMessages.getMessage("import.successful.alert"), FrontendMessages.getMessage("import.successful.message", sessions.size()), 1);
	}
}
