/*
 * Lets the user pick one class found by running a ClassMatcher over a ClassSource, listing the
 * results without duplicate names. pickClass either searches at once under a wait cursor or, when
 * deferred, shows the dialog first and lets onShown start the search inside a cancellable
 * WaitDialog. onAccept records the selection, which pickClass or pickSingle then returns. It stays
 * null when nothing is accepted.
 */
package com.welneria.framework.classfinder;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ItemSearchDialog;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.WaitDialog;
import com.welneria.framework.progress.CancellationToken;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class ClassSearchDialog extends ItemSearchDialog<ClassReference> {
	/**
	 * Created in createComponents and reused by every search; pickClass and startSearch clear its
	 * cancelled flag before each use.
	 */
	private CancellationToken cancelToken;

	/**
	 * Set for a deferred pick so that the next show or activation event starts exactly one search.
	 */
	private boolean pending = false;
	private ClassReference selected;
	private ClassSource source;
	private ClassMatcher filter;
	
	public ClassSearchDialog(Window owner) {
		super(owner, null, "", Messages.getString("found.classes.label"), 500, 450);
	}
	
	public ClassSource getSource() {
		return source;
	}

	public ClassReference pickClass(ClassSource source, ClassMatcher filter, final String title, final String label,
							boolean deferred) {
		this.source = source;
		this.filter = filter;
		selected = null;
		// A cancellation left over from an earlier search must not stop this one.
		cancelToken.setCancelled(false);
		this.getResultModel().removeAllElements();
		super.setTitle(title);
		super.setLabel(label);
		if (deferred) {
			pending = true;
			this.setVisible(true);
		} else {
			this.getDialog().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try {
				searchClasses();
			} finally {
				this.getDialog().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
			// In the default single-select mode, the dialog is shown once the results are in.
			// Subclasses returning false get the results filled in without the dialog being shown.
			if (isSingleSelect()) {
				this.setVisible(true);
			}
		}
		return selected;
	}

	public ClassReference pickSingle() {
		selected = null;
		this.setVisible(true);
		return selected;
	}
	
	protected boolean isSingleSelect() {
		return true;
	}
	
	@Override
	protected boolean isCancelable() {
		return false;
	}
	
	@Override
	protected void createComponents() {
		super.createComponents();
		cancelToken = new CancellationToken();
		// Use a monospaced font for the result list
		Font font = new Font("Monospaced", Font.PLAIN, new JTextField().getFont().getSize());
		getResultList().setFont(font);
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		
		// Both the shown and the activated event call onShown; the pending flag turns the second
		// call into a no-op.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent ev) {
				onShown();
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				onShown();
			}
		});
	}

	private void onShown() {
		if (pending) {
			pending = false;
			startSearch();
		}
	}
	
	protected void clearResults() {
		getResultModel().removeAllElements();
		startSearch();
	}
	
	private void startSearch() {
		cancelToken.setCancelled(false); // Reset any previous cancellation
		WaitDialog waitDialog = new WaitDialog(BaseFrame.getCurrentWindow(),
									Messages.getString("please.wait.title"), false,
									Messages.getString("searching.classes.label"),
									null, true, null, this::searchClasses);
		waitDialog.setCancellable(true);
		waitDialog.setCancelAction(() -> cancelToken.setCancelled(true));
		waitDialog.setVisible(true);
	}

	@Override
	protected void onAccept() {
		this.selected = getSelectedItem();
		super.onAccept();
	}
	
	private void searchClasses() {
		ClassReference[] classes = source.findClasses(filter, cancelToken);
		// Keeps the first reference for each toString value. For example, two references that both
		// print a.B from different sources yield one entry.
		Runnable processReults = () -> {
			List<ClassReference> unique = new ArrayList<>();
			for (ClassReference cc : classes) {
				if (!containsName(cc.toString(), unique)) {
					unique.add(cc);
				}
			}
			showResults(unique);
		};
		// Results are listed on the event thread; invokeAndWait makes a background search wait
		// until they are shown.
		if (SwingUtilities.isEventDispatchThread()) {
			processReults.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(processReults);
			} catch (Exception e) {	}
		}
	}
	
	private boolean containsName(String className, List<ClassReference> classes) {
		for (ClassReference cc : classes) {
			if (cc.toString().equals(className)) {
				return true;
			}
		}
		return false;
	}
}
