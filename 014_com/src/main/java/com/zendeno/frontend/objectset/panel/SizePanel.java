/*
 * Shows the size and age details of the current heap object set and offers buttons that send
 * follow-up requests to the heap walker view. updateInfo can be called from any thread and applies
 * the update on the event dispatch thread. applyInfo shows or hides each control based on the
 * current set number, whether the selection step is active, and the instance and flag counts. Each
 * button comes from createButton, which disables the clicked button before the request goes out.
 * The buttons stay disabled until setActionsEnabled(true) is called.
 */
package com.zendeno.frontend.objectset.panel;

import com.welneria.framework.gui.ActionButton;
import com.welneria.framework.gui.BackgroundPanel;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.StyledPanel;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.core.analysis.HeapActionType;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.heapwalker.view.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.platform.PlatformUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class SizePanel extends BackgroundPanel {

    /**
     * These names are given to the buttons through setName, so the buttons can be found by
     * component name.
     */
    public static final String calculateSizesName = "calculateSizes";
    public static final String useRetainedName = "useRetainedObjects";
    public static final String useNewName = "useNew";
    public static final String useOldName = "useOld";
    public static final String calculateSizesText = "Calculate retained and deep sizes";
	
	/**
	 * Formats with one decimal place and at least one integer digit, so 12.34 becomes "12.3".
	 */
	private static final DecimalFormat percentFormat = new DecimalFormat("#0.0");
	private StyledPanel waitingField;
	private JLabel headerLabel;
	private ActionButton calculateButton;
	private ComponentGroup sizeInfo;
	private ActionButton retainedButton;
	private JLabel instanceCountLabel;
	private ActionButton newButton;
	private ActionButton oldButton;
	/**
	 * The owner is the only route to the HeapWalkerView. Both the button handlers and applyInfo
	 * reach the view through owner.getOwner().getView().
	 */
	private ObjectSetPanel owner;

	/**
	 * buildComponents must run before layoutComponents, because the layout adds the fields that
	 * buildComponents creates.
	 */
	public SizePanel(ObjectSetPanel owner) {
		this.owner = owner;
		buildComponents();
		layoutComponents();
	}
	
	/**
	 * Swing components may only be changed on the event dispatch thread. Calls from other threads
	 * are therefore queued with invokeLater and run in the order they were posted.
	 */
	public void updateInfo(SelectionStep selection, HeapActionType type) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> applyInfo(selection, type));
		} else {
			applyInfo(selection, type);
		}
	}
	
	public void setHeaderText(String text) {
		headerLabel.setText(text);
	}
	
	@Override
	public void setBackground(Color c) {
		super.setBackground(c);
		if (waitingField != null) {
			waitingField.setBackground(c);
		}
	}
	
	private void buildComponents() {
		waitingField = new StyledPanel(false);
		waitingField.setPlainText("Waiting for new object set ...");

		headerLabel = new JLabel();
		// Asks the view to compute sizes for the current set, identified by its set number at the
		// time of the click.
		calculateButton = createButton(calculateSizesText, calculateSizesName, view -> view.requestGroup(view.getCurrentObjectSet().getSetNumber()));

		// This explanation group is only visible when the selection step is active (see
		// applyInfo).
		sizeInfo = new ComponentGroup("There are 3 types of size measurements:" + 
			SwingLafUtils.htmlBulletList(
				"The <b>shallow size</b> does not include the size of referenced arrays and instances but only the size of the corresponding pointers. For the first object set with all objects on the heap, the shallow size is equal to the retained and the deep size.",
				"The <b>retained size</b> is calculated as the shallow size plus the total size of all objects that would be garbage collected if the current object set were to be removed. This size tells you how much memory is really behind an object set.",
				"The <b>deep size</b> is calculated as the shallow size plus the total size of all referenced objects. In extreme cases, this value may be a significant percentage of the entire heap. "));

		retainedButton = createButton("Use retained objects", useRetainedName, view -> view.requestLinkedObjects(view.getCurrentObjectSet().getSetNumber()));

		// increase the size of the title
		Font font = waitingField.getFont();
		// On AIX the waiting text is set to 1.1 times the base size and the other controls to 0.8
		// times, all bold. With a 12 pt base that gives 13.2 pt and 9.6 pt. Elsewhere only the
		// waiting text changes, to 1.3 times bold.
		if (PlatformUtils.current.isAix()) {
			waitingField.setFont(font.deriveFont(Font.BOLD, font.getSize() * 1.1f));
			font = font.deriveFont(Font.BOLD, font.getSize() * 0.8f);
			headerLabel.setFont(font);
			calculateButton.setFont(font);
			retainedButton.setFont(font);
		} else {
			waitingField.setFont(font.deriveFont(Font.BOLD, font.getSize() * 1.3f));
		}
		
		instanceCountLabel = new JLabel();
		// Both buttons call requestReachable for the current set: true selects the new instances,
		// false the old ones.
		newButton = createButton("Use new", useNewName, view -> view.requestReachable(view.getCurrentObjectSet().getSetNumber(), true));
		oldButton = createButton("Use old", useOldName, view -> view.requestReachable(view.getCurrentObjectSet().getSetNumber(), false));
	}

	private void layoutComponents() {
		// With hidemode 3, hidden components and their gaps take no space, so controls switched
		// off in applyInfo collapse their row.
		setLayout(new MigLayout(SwingLafUtils.getTightInsets(SwingLafUtils.Edge.TOP) + ", hidemode 3", "[grow]"));

		add(waitingField, "growx");
		
		// "split" keeps the header, calculate button, info group and retained button in one cell
		// of the single growing column.
		add(headerLabel, "newline, split");
		add(calculateButton);
		add(sizeInfo);
		add(retainedButton, "gapleft 7");
		
		// hidemode 0 keeps this label's space reserved, even when describeSizes returns an empty
		// string.
		add(instanceCountLabel, "newline, hidemode 0, split");
		add(newButton);
		add(oldButton);
	}
	
	/**
	 * showText requires a set number above zero. For example, with set 3 and an inactive
	 * selection, waiting is true: the header gets a trailing ", " followed by the calculate
	 * button, and sizeInfo is hidden. Once the selection is active, the calculate button is hidden
	 * and sizeInfo is shown.
	 */
	private void applyInfo(SelectionStep selection, HeapActionType type) {
		boolean showText = owner.getOwner().getView().getCurrentObjectSet().getSetNumber() > 0;
		boolean waiting = showText && !selection.isActive();
		headerLabel.setText(selection.getNote() + (waiting ? ", " : ""));
		waitingField.setPlainText(selection.getDescription());
		calculateButton.setVisible(waiting);
		sizeInfo.setVisible(showText && selection.isActive());
		retainedButton.setVisible(showText && owner.getOwner().getView().isRefreshable());
        // If the selection has no filter, the current object set is used. Later lines read filter
        // without a null check.
        HeapDumpSetData filter = selection.getFilter();
        if (filter == null) {
            filter = owner.getOwner().getView().getCurrentObjectSet();
        }
        instanceCountLabel.setText(describeSizes(filter, type));
        // The new/old buttons appear only for a mixed set. With 500 instances and 120 flagged they
        // are shown; with 0 or 500 flagged they are hidden.
        boolean showNewOld = filter.getFlags() > 0 && filter.getInstanceCount() != filter.getFlags();
        newButton.setVisible(showNewOld);
		oldButton.setVisible(showNewOld);
	}

	/**
	 * The flags value is read as the number of new instances. Worked example: 120 of 500 gives 100
	 * × 120 / 500 = 24.0, producing "120 new instances (24.0%) since the last " followed by the
	 * type. An empty set or HeapActionType.NONE yields an empty string.
	 */
	private String describeSizes(HeapDumpSetData filter, HeapActionType type) {
		if (filter.getInstanceCount() == 0 || type == HeapActionType.NONE) {
			return "";
		}
		int newCount = filter.getFlags();
		if (filter.getInstanceCount() == newCount) {
			return "Only new instances since the last " + type.toString();
		}
		if (newCount == 0) {
			return "Only old instances since the last " + type.toString();
		}
		double percentNew = 100d * newCount / filter.getInstanceCount();
		String percentString = percentFormat.format(percentNew);
		String newString = FrontendApplication.formatNumber(newCount);
		return newString + " new instances (" + percentString + "%) since the last " + type.toString();
	}

	/**
	 * This is the only method here that re-enables buttons after createButton's handler has
	 * disabled them.
	 */
	public void setActionsEnabled(boolean enabled) {
		calculateButton.setEnabled(enabled);
		retainedButton.setEnabled(enabled);
		newButton.setEnabled(enabled);
		oldButton.setEnabled(enabled);
	}

	/**
	 * The wrapped action checks that the source button is still enabled and disables it before
	 * calling the handler, so repeated clicks send a single request. The view is looked up at
	 * click time, not when the button is created.
	 */
	private ActionButton createButton(String text, String propertyName, ActionHandler handler) {
		ActionButton result = new ActionButton(text, new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent event) {
						ActionButton button = (ActionButton) event.getSource();
						if (button.isEnabled()) {
							button.setEnabled(false);
							HeapWalkerView view = owner.getOwner().getView();
							handler.actionPerformed(view);
						}
					}
				});
		result.setName(propertyName);
		return result;
	}

	/**
	 * Callback that receives the view resolved at click time.
	 */
	private interface ActionHandler {
		void actionPerformed(HeapWalkerView view);
	}
}
