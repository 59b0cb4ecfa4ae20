/*
 * Dialog that shows two texts in a read-only DiffEditorPane built by createContent, with the
 * cancel button hidden. showDiff sets both titles and texts, computes the diff and moves to the
 * first change. Only after that does it make the dialog visible.
 */
package com.zendeno.frontend.threaddump;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.DialogHolder;

import javax.swing.JComponent;

public class ThreadDumpDiffDialog extends DialogHolder
{

    private DiffEditorPane diffPane;

    public ThreadDumpDiffDialog(SessionFrame w) {
	super(w);
	createDialog();
	getCancelButton().setVisible(false);
    }

    public void showDiff(String tab1, String text1, String tab2, String text2) {
	diffPane.setFromTitle(tab1);
	diffPane.setFromText(text1);
	diffPane.setToTitle(tab2);
	diffPane.setToText(text2);
	// The diff is computed before firstChange so that there are changes to navigate to.
	diffPane.diff();
	diffPane.firstChange();
	setVisible2(true);
    }

    protected int getPreferredWidth() {
	return 1000;
    }

    protected int getPreferredHeight() {
	return 800;
    }

    protected String getHelpId() {
	return "diff";
    }

    protected JComponent createContent() {
	diffPane = new DiffEditorPane();
	diffPane.setReadOnly(true);
	return diffPane;
    }

    protected String getTitle() {
	return "View Differences";
    }
}
