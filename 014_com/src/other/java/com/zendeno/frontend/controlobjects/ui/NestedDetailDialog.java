/*
 * Read-only dialog that shows one block of text under a title label. The text area wraps at word
 * boundaries inside a scroll pane with no horizontal scroll bar, and the dialog has a single Close
 * button. Callers set the label with setTitle and the body with setDetailText, which scrolls back
 * to the top.
 */
package com.zendeno.frontend.controlobjects.ui;

import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.DialogHolder;

import java.awt.EventQueue;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class NestedDetailDialog extends DialogHolder {
	private static final int DEFAULT_WIDTH = 600;
	private static final int DEFAULT_HEIGHT = 400;

	private JLabel titleLabel;

	private JScrollPane scrollPane;

	private JTextArea textArea;

	public NestedDetailDialog(ProfilerWindow window) {
		super(window);

		// The components are built before createDialog because createContent adds titleLabel and
		// scrollPane, which must not be null when the content is assembled.
		createComponents();
		
		createDialog();
		
		initButtons();		
	}
	
	@Override
	protected JComponent createContent() {
		JPanel panel = new JPanel();
		
		// One growing column: the label row keeps its natural height, and the second row, holding
		// the scroll pane, takes the remaining space.
		panel.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][grow]")); //$NON-NLS-1$ //$NON-NLS-2$
		
		panel.add(titleLabel);
		panel.add(scrollPane, "grow"); //$NON-NLS-1$

		return panel;
	}
	
	@Override
	protected String getTitle() {
		return "Details for Selected Row"; //$NON-NLS-1$
	}
	
	public void setTitle(String title) {
		// The text is shown with a colon appended, so callers pass the title without one.
		titleLabel.setText(title + ":"); //$NON-NLS-1$
	}
	
	public void setDetailText(String text) {
		textArea.setText(text);
	    // The scroll is deferred so it runs after the text area has taken in the new text,
	    // bringing the top-left corner back into view.
	    EventQueue.invokeLater(() -> textArea.scrollRectToVisible(new Rectangle(0, 0, 10, 10)));
	}

	@Override
	protected int getPreferredWidth() {
		return DEFAULT_WIDTH;
	}

	@Override
	protected int getPreferredHeight() {
		return DEFAULT_HEIGHT;
	}
	
	@Override
	protected String getHelpId() {
		return "NestedDetailDialog";
	}
	
	private void createComponents() {
		titleLabel = new JLabel();

		textArea = new JTextArea();
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		
		scrollPane = new JScrollPane(textArea);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	}
	
	private void initButtons() {
		getOkButton().setText("Close");
		// The OK button is relabelled Close and Cancel is hidden, then the layout is rebuilt so
		// the button row reflects the change.
		getCancelButton().setVisible(false);
		
		invalidateLayout();
		validateLayout();
	}
}
