/*
 * Shows the class entries a ClassSource finds for a ClassFilter, and returns the entry that was
 * selected when onCancel ran. search clears the list and then takes one of two paths. In parallel
 * mode it shows this dialog and leaves the lookup to a progress dialog that opens once this dialog
 * appears. Otherwise it runs the lookup directly under a wait cursor on the parent window. The
 * pendingShow flag joins the parallel path to the show listeners, and populateList installs its
 * results on the event dispatch thread in both paths.
 */
package com.selmevel.ui.chooser;

import com.app.ui.BaseDialog;
import com.app.ui.CascadeFrame;
import com.app.ui.ListChooserDialog;
import com.app.ui.ProgressDialog;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultListModel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Dialog for displaying classes matching a filter.*/
public class FoundClassesDialog extends ListChooserDialog<ClassEntry> {

	private static final int DEFAULT_WIDTH = 500;
	private static final int DEFAULT_HEIGHT = 450;
	private static final String DEFAULT_TITLE = "Found Classes:";

	private ProgressDialog progressDialog;
	private ClassSource source;
	private ClassFilter filter;
	private ClassEntry result;
	/**
	 * Set by search in parallel mode and cleared by the first show or activation event, so each
	 * search opens the progress dialog at most once, even when both events fire.
	 */
	private boolean pendingShow;

    public FoundClassesDialog(CascadeFrame owner) {
    	super(owner, null, "", DEFAULT_TITLE, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    	pendingShow = false;
    }

    public FoundClassesDialog(BaseDialog owner) {
    	super(owner, null, "", DEFAULT_TITLE, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    	pendingShow = false;
    }

	public ClassSource getSource() {
		return source;
	}

	/**
	 * result starts as null, so the return value is null unless onCancel has stored a selection by
	 * the time setVisible returns, or when shouldShowResult keeps the dialog hidden.
	 */
	public ClassEntry search(ClassSource source, ClassFilter filter,
			final String title, final String description, boolean parallel) {
		this.source = source;
		this.filter = filter;
		result = null;
		getListModel().removeAllElements();
		setTitle(title);
		setMessage(description);
		if (parallel) {
			pendingShow = true;
			progressDialog.setTask(new Runnable() {
				public void run() {
					populateList();
				}
			});
			// The lookup does not start here; the task is queued on progressDialog, which
			// showPendingProgress opens once this dialog is shown or activated.
			setVisible(true);
		} else {
			// Here the lookup runs on the calling thread, and the finally block restores the
			// default cursor even if findClasses throws.
			getParentWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try {
				populateList();
			} finally {
				getParentWindow().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
			if (shouldShowResult()) {
				setVisible(true);
			}
		}
		return result;
	}

	public ClassEntry selectClass() {
		result = null;
		setVisible(true);
		return result;
	}

	/**
	 * A hook for subclasses to keep the dialog hidden after a non-parallel search; here it always
	 * answers true.
	 */
	protected boolean shouldShowResult() {
	    return true;
    }

	@Override
	protected boolean isDisposeOnClose() {
		return false;
	}

	@Override
	protected void createButtons() {
		super.createButtons();
		// search and reload hand their work to progressDialog, so it must exist before either is
		// called.
		progressDialog = new ProgressDialog(this, null,
				"Searching classes ...", "Please Wait");
		// The font size is taken from a fresh JTextField so the monospaced list matches the
		// current look-and-feel text size.
		Font monoFont = new Font("Monospaced", Font.PLAIN,
				new JTextField().getFont().getSize());
		getList().setFont(monoFont);
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				showPendingProgress();
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				showPendingProgress();
			}
		});
	}

	private void showPendingProgress() {
		if (pendingShow) {
			pendingShow = false;
			progressDialog.setVisible(true);
		}
	}

	/**
	 * This reruns the source and filter kept from the last search call, which must already have
	 * been made.
	 */
	protected void reload() {
		getListModel().removeAllElements();
		progressDialog.setTask(new Runnable() {
			public void run() {
				populateList();
			}
		});
		progressDialog.setVisible(true);
	}

	@Override
	protected void onCancel() {
		// The current list selection becomes the value that search and selectClass return.
		result = getSelectedItem();
		super.onCancel();
	}

	private void populateList() {
		final ClassEntry[] entries = source.findClasses(filter);
		Runnable task = new Runnable() {
			public void run() {
				// A fresh model is built and swapped in whole. Entries are deduplicated by their
				// text, so entries whose text reads a.B, a.B and a.C give two rows.
				DefaultListModel model = new DefaultListModel();
				for (ClassEntry entry : entries) {
					if (!containsItem(entry.toString(), model)) {
						model.addElement(entry);
					}
				}
				getList().setModel(model);
			}
		};
		// invokeAndWait makes populateList return only after the model is installed. Any exception
		// from it is discarded.
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(task);
			} catch (Exception e) {}
		}
	}

	/**
	 * This is a linear scan comparing toString values, so building the list is quadratic in the
	 * number of entries.
	 */
	private boolean containsItem(String item, DefaultListModel model) {
		int size = model.getSize();
		for (int i = 0; i < size; i++) {
			Object o = model.getElementAt(i);
			if (o.toString().equals(item)) {
				return true;
			}
		}
		return false;
	}
}
