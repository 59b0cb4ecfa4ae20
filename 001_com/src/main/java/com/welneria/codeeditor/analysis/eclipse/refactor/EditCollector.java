/*
 * Turns refactoring changes and text edits into lists of SourceEdit records and wraps such lists
 * into AnalysisRecord results. A change tree is walked recursively: composite changes are
 * flattened in child order, and only text changes whose modified element is a Java element or a
 * document contribute. Each text edit is replayed on a scratch document built from the template's
 * generated source, and a listener records every replacement as it happens. The records therefore
 * carry offsets into the generated text, in application order, and results keep only the edits the
 * template accepts as original.
 */
package com.welneria.codeeditor.analysis.eclipse.refactor;

import com.welneria.codeeditor.analysis.eclipse.SourceEdit;
import com.welneria.codeeditor.analysis.eclipse.TextEditRecord;
import com.welneria.codeeditor.analysis.AnalysisRecord;
import com.welneria.codeeditor.completion.ScriptTemplate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.TextChange;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.TextEdit;

public class EditCollector {

	public static AnalysisRecord resultFromChange(Change change, ScriptTemplate buildPreview) {
		return resultFromEdits(editsFromChange(change, buildPreview), buildPreview);
	}

	public static AnalysisRecord resultFromEdit(TextEdit edit, ScriptTemplate buildPreview) {
		return resultFromEdits(editsFromEdit(edit, buildPreview), buildPreview);
	}

	/**
	 * Edits whose full-source offset the template does not report as original are dropped; the
	 * rest keep their order, and the list may end up empty.
	 */
	public static AnalysisRecord resultFromEdits(List<SourceEdit> edits, ScriptTemplate buildPreview) {
		return new RefactoringResultImpl(
				edits.stream().filter(edit -> buildPreview.isOriginalOffset(edit.getFullSourceOffset())).toList());
	}

	public static List<SourceEdit> editsFromChange(Change inputChange, ScriptTemplate buildPreview) {
		List<SourceEdit> changeEdits = new ArrayList<>();
		// Only this top-level call tells a composite apart; nested composites are flattened by
		// collectFromComposite, and every leaf goes through collectFromChange.
		if (inputChange instanceof CompositeChange) {
			collectFromComposite((CompositeChange) inputChange, changeEdits, buildPreview);
		} else {
			collectFromChange(inputChange, changeEdits, buildPreview);
		}
		return changeEdits;
	}

	private static void collectFromChange(Change change, List<SourceEdit> changeEdits, ScriptTemplate buildPreview) {
		// Changes that are not TextChange instances add nothing.
		if (change instanceof TextChange) {
			collectFromTextChange((TextChange) change, changeEdits, buildPreview);
		}
	}

	private static void collectFromComposite(CompositeChange cc, List<SourceEdit> changeEdits, ScriptTemplate buildPreview) {
		for (Change item : cc.getChildren()) {
			if (item instanceof CompositeChange) {
				collectFromComposite((CompositeChange) item, changeEdits, buildPreview);
			} else {
				collectFromChange(item, changeEdits, buildPreview);
			}
		}
	}

	private static void collectFromTextChange(TextChange textChange, List<SourceEdit> changeEdits,
			ScriptTemplate buildPreview) {
		Object element = textChange.getModifiedElement();
		// A text change whose modified element is neither a Java element nor a document
		// contributes no edits.
		if (!(element instanceof IJavaElement) && !(element instanceof IDocument)) {
			return;
		}
		TextEdit textEdit = textChange.getEdit();
		if (textEdit == null) {
			return;
		}
		collectFromEdit(changeEdits, textEdit, buildPreview);
	}

	private static void collectFromEdit(List<SourceEdit> changeEdits, TextEdit edit, ScriptTemplate buildPreview) {
		if (edit == null) {
			return;
		}
		changeEdits.addAll(editsFromEdit(edit, buildPreview));
	}

	public static List<SourceEdit> editsFromEdit(TextEdit edit, ScriptTemplate buildPreview) {
		List<SourceEdit> records = new ArrayList<>();
		try {
			Document document = new Document(buildPreview.generate());
			// Records every replacement while the edit tree is applied to a scratch copy
			document.addDocumentListener(new IDocumentListener() {
				@Override // org.eclipse.jface.text.IDocumentListener
				public void documentAboutToBeChanged(DocumentEvent event) {
					// The record is made just before the document changes, so its range lies in
					// the text as left by the previous replacements: replacing 3 characters at
					// offset 10 with "foo" records 10 to 13 and "foo", and later records already
					// see "foo" in place.
					int offset = event.getOffset();
					records.add(
							new TextEditRecord(offset, offset + event.getLength(), event.getText(), buildPreview));
				}

				@Override // org.eclipse.jface.text.IDocumentListener
				public void documentChanged(DocumentEvent event) {
				}
			});
			// The scratch document is discarded afterwards; only the records matter. If applying
			// fails, the stack trace is printed and the records gathered so far are returned.
			edit.apply(document, 2);
		} catch (MalformedTreeException | BadLocationException e) {
			e.printStackTrace();
		}
		return records;
	}
}
