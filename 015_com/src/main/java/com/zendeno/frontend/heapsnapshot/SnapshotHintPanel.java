/*
 * Builds the MigLayout panel shown in place of a heap snapshot when none has been taken yet,
 * offering three actions: a full snapshot, a mark that separates old from new objects, and a
 * low-overhead snapshot. The constructor stores the actions and then builds the whole layout once.
 * The trailing text of the low-overhead row lives in statusLabel, which updateStatusText rewrites
 * from the session's heap snapshot settings. setButtonsEnabled toggles the two snapshot actions
 * together and leaves the mark action as it is.
 */
package com.zendeno.frontend.heapsnapshot;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.GuiAction;
import com.welneria.framework.gui.HtmlPane;
import com.welneria.framework.util.StringUtils;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.actions.HeapDumpAction;
import com.zendeno.frontend.actions.MarkHeapAction;
import com.zendeno.frontend.common.gui.panels.ActionPanel;
import com.zendeno.frontend.heap.walker.actions.TakeSnapshotAction;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * A panel that displays a hint about heap snapshots.
 */
public class SnapshotHintPanel extends ActionPanel<FrontendContext> {

	private static final Icon INFO_ICON = DialogUtil.loadIcon("info_24.png");

    private GuiAction zendeNoButton;
    private GuiAction lightButton;
    private MarkHeapAction useCaseButton;
    private JLabel statusLabel;

	/**
	 * The actions must be assigned before buildLayout runs, because the layout wraps each of them
	 * in a button.
	 */
	public SnapshotHintPanel(HeapWalkerFrame frame, TakeSnapshotAction zendeNoButton, HeapDumpAction lightButton, MarkHeapAction useCaseButton) {
		super(frame);

		this.zendeNoButton = zendeNoButton;
		this.lightButton = lightButton;
		this.useCaseButton = useCaseButton;

		buildLayout();
	}

	@Override
	public void setButtonsEnabled(boolean enabled) {
		zendeNoButton.setEnabled(enabled);
		lightButton.setEnabled(enabled);
	}

	private void buildLayout() {
		// The first column holds only the info icon, so each later row starts with skip to put its
		// content into the growing second column.
		setLayout(new MigLayout("insets 3 8 3 38", "[]para[grow]"));

		add(new JLabel(INFO_ICON));
		add(EditorUiUtils.makeBold(new JLabel("No snapshot has been taken.")), "wrap para");

		addSection("For a maximum of features:");
		addButtonRow(zendeNoButton, "Press ", "to take a ZendeNo heap snapshot");
		addBulletList(
				"The snapshot is displayed in this frame and saved together with profiling information from other views",
				"For live profiling sessions, special features are available",
				"Integrations with other views require this snapshot type");

        addButtonRow(useCaseButton, "Press ", " to indicate the starting point of a use case");
        addSpacedBulletList(true,
            "All objects that are currently on the heap will be marked as old",
            "When you take the next heap snapshot, new and old objects will be listed separately in the header",
            "You can select new or old objects only, making it easy to track down memory leaks");

		addSection("For a minimum of overhead:");
		// This row is built by hand rather than with addButtonRow because its trailing label is
		// kept in statusLabel, which updateStatusText rewrites later.
		add(new JLabel("Press "), "skip, split");
		JButton button = createButton(lightButton, true);
		button.setToolTipText(null);
		add(button);
		add(statusLabel = new JLabel(""), "wrap unrel");
		// statusLabel must exist before this call, so it comes after the label is added.
		updateStatusText();
		addBulletList("The snapshot is saved separately and displayed in another frame",
				"Not all features are available",
				"Memory and CPU overhead in the profiled VM are lower than for the ZendeNo snapshot");

		setBorder(EditorUiUtils.createDefaultBorder());
	}

	/**
	 * Reads the format name from the session settings of the parent frame's context and prefixes
	 * it with an indefinite article through StringUtils; this must run only after buildLayout has
	 * created statusLabel.
	 */
	public void updateStatusText() {
		String sessionName = ((FrontendContext) getParentFrame().getContext()).getSessionSettings().getHeapSnapshotSettings().getFormatName();
        statusLabel.setText("to take " + StringUtils.withIndefiniteArticle(sessionName) + " heap snapshot");
    }

	/**
	 * Each section is a bold heading in the second column followed by a separator that stretches
	 * across it, with an unrelated gap below.
	 */
	private void addSection(String text) {
		add(EditorUiUtils.makeBold(new JLabel(text)), "skip, wrap");
		add(EditorUiUtils.createSeparator(), "skip, wrap unrel, growx");
	}

	/**
	 * split places the lead-in text, the button and the trailing text in one cell of the second
	 * column so they read as a single sentence.
	 */
	private void addButtonRow(GuiAction button, String before, String after) {
		add(new JLabel(before), "skip, split");
		JButton newButton = createButton(button, true);
		newButton.setToolTipText(null);
		add(newButton);
		add(new JLabel(after), "wrap unrel");
	}

	private void addBulletList(String... rows) {
		addSpacedBulletList(false, rows);
	}

	/**
	 * Rows become a borderless two-column HTML table, so wrapped text stays aligned after the
	 * bullet instead of running under it.
	 */
	private void addSpacedBulletList(boolean padded, String... rows) {
		HtmlPane pane = new HtmlPane();
		StringBuilder sb = new StringBuilder("<table border=\"0\" cellspacing=\"0\">");
		for (String row : rows) {
			sb.append("<tr><td>&bull;");
			// The extra non-breaking space is added only when EditorUiUtils reports that it is
			// needed.
			if (EditorUiUtils.needsExtraBulletSpace()) {
				sb.append("&nbsp;");
			}
			sb.append("</td><td>").append(row).append("</td></tr>");
		}
		sb.append("</table>");
		pane.setText(sb.toString());
		pane.setBackground(getBackground());

		// With padded true the constraint ends in "wrap 2*para", doubling the gap below the list;
		// otherwise it ends in "wrap para".
		add(pane, "skip, gapleft 5, growx, wrap " + (padded ? "2*" : "") + "para");
	}
}
