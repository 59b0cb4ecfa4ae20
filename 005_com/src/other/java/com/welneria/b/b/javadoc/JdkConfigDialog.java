package com.welneria.b.b.javadoc;

import com.welneria.b.b.settings.JavadocConfig;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.ConfirmChoice;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.codeeditor.EditorMessages;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The dialog for adding and editing project's JDKs
 */
public class JdkConfigDialog<C extends JavadocConfig> extends AbstractDialog {

	/** Dimensions for this dialog */
	private static final int DEFAULT_WIDTH = 700;
	private static final int DEFAULT_HEIGHT = 400;
	
	private SettingsHolder<C> settings;
	/** Help key for this dialog */
	private String dialogTitle;
	/** Hint for completing jdk configuration */
	private String hint;
	/** Jdk editing table */
	private JdkTableModel<C> jdkTable;
	/** If set, a JDK name that is not configured yet and should be proposed for configuration */
	private String pendingName;

	/**
	 * Creates a new dialog with the given parent.
	 * @param settings The JDK settings
	 * @param dialogTitle Help key for this dialog
	 * @param hint Hint shown next to the JDK list, may be null
	 */
	public JdkConfigDialog(Window owner, SettingsHolder<C> settings, String dialogTitle, String hint) {
		// The constructor's third argument is used as the help key and the fourth as the hint.
		// BaseJdkPanel passes its hint and title in that order.
		super(owner);
		this.hint = hint;
		setup(settings, dialogTitle);
	}
	
	private void setup(SettingsHolder<C> _settings, String _dialogTitle) {
		settings = _settings;
		dialogTitle = _dialogTitle;
		initialize2();
	}
	
	/** If set, a JDK name that is not configured yet and should be proposed for configuration */
	public void setPendingName(String _pendingName) {
		pendingName = _pendingName;
	}
	@Override
	protected String getHelpKey() {
		return dialogTitle;
	}
	@Override
	protected String createTitle() {
		return EditorMessages.getString("configure.jdks.title");//$NON-NLS-1$
	}
	@Override
	protected void createButtons() {
		super.createButtons();
		// The table is created here because content creation, which adds it, happens after the
		// buttons.
		jdkTable = new JdkTableModel<C>(this, settings);
	}
	
	@Override
	protected JComponent createContent() {
		JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", "[][grow]")); //$NON-NLS-1$
		panel.add(new JLabel(EditorMessages.getString("available.jdks.label")),  //$NON-NLS-1$
			"split 2"); //$NON-NLS-1$
		if (hint != null) {
			panel.add(new HelpLabel(hint));
		}
		panel.add(jdkTable, "newline, grow"); //$NON-NLS-1$
		return panel;
	}
	@Override
	protected void addListeners() {
		super.addListeners();
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated( WindowEvent event ) {
				// Runs on every activation, but getCredentials clears pendingName first, so the
				// proposal is shown only once per setPendingName.
				getCredentials();
			}
		});
	}
	
	private void getCredentials() {
		if (pendingName==null) {
			return;
		}
		String name=pendingName;
		pendingName=null;
		ConfirmChoice response=Dialogs.getInstance().showChoice(this, EditorMessages.getString("configure.jdk.alert"),
			EditorMessages.getTextBuilder("configure.jdk.message",
			"No JDK is is configured for the name\n\n{0}\n\nWould you like to configure this JDK?")
				.format(name),
				ConfirmChoice.YES, ConfirmChoice.NO,
			3);
		if (response==ConfirmChoice.YES) {
			// Keeps offering the directory chooser until a valid JDK home is chosen or the user
			// declines to retry.
			while(jdkTable.addJdk(name)==null) {
				response=Dialogs.getInstance().showChoice(this, EditorMessages.getString("configuring.jdk.failed.alert"),
					EditorMessages.getTextBuilder("configuring.jdk.failed.message", 
					"The selection was not successful. No JDK is is configured for the name\n\n{0}\n\nWould you like to try to configure this JDK again?")
					.format(name),
					ConfirmChoice.YES, ConfirmChoice.NO,
					3);
				if (response!=ConfirmChoice.YES) {
					break;
				}
			}
		}
	}
	
	@Override
	protected int getBaseWidth() { return DEFAULT_WIDTH; }
	@Override
	protected int getBaseHeight() { return DEFAULT_HEIGHT; } 
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// The table is reloaded from the settings on every opening, so edits discarded by
			// cancel do not reappear.
			jdkTable.setJdks(settings.getProjectSettings().getProjects());
		}
		super.setVisible(visible);
	}
	@Override
	protected void applySize() {
		// Settings are stored and the dialog closed only if the pending cell edit passes
		// validation. Otherwise the dialog stays open.
		if (jdkTable.commitCellEdit()) {
			settings.getProjectSettings().setProjects(jdkTable.getJdks());
			super.applySize();
		}
	}
	
	@Override
	protected void cancel() {
		jdkTable.cancelCellEdit();
		super.cancel();
	}
}
