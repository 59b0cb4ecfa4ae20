/*
 * Import helpers over an AnalysisRequest: adding one import through ImportRewrite, organizing
 * imports, and applying a list of edits to the request's source before reading back its import
 * declarations. organizeImports feeds its edits through EditCollector into applyAndListImports,
 * which ChangeProposal also uses.
 */
package com.welneria.codeeditor.analysis.eclipse.refactor;

import com.welneria.codeeditor.analysis.EditList;
import com.welneria.codeeditor.analysis.ImportResult;
import com.welneria.codeeditor.analysis.eclipse.AnalysisRequest;
import com.welneria.codeeditor.analysis.eclipse.AstUtils;
import com.welneria.codeeditor.analysis.eclipse.SourceEdit;
import com.welneria.codeeditor.completion.ScriptTemplate;

import java.util.Arrays;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IImportDeclaration;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.core.manipulation.OrganizeImportsOperation;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.TextEdit;
import org.jooq.lambda.Unchecked;

public class ImportEditor {


	public static ImportResult addImport(String name, boolean refresh, AnalysisRequest ctx) throws Exception {
		if (refresh) {
			ctx.refresh();
		}
		// Only the rewrite's bookkeeping is used; no edit is produced or applied here. The result
		// pairs the name addImport gives back with the first newly added import, or null when the
		// rewrite added none.
		ImportRewrite rewrite = ImportRewrite.create(ctx.getCompilationUnit(), true);
		String addImport = rewrite.addImport(name);
		return new ImportResult(addImport, Arrays.stream(rewrite.getAddedImports()).findFirst().orElse(null));
	}

	public static EditList organizeImports(AnalysisRequest ctx) throws Exception {
		ICompilationUnit cu = ctx.refresh();
		OrganizeImportsOperation organizeImportsOperation =
				new OrganizeImportsOperation(cu, AstUtils.parse(cu), true, false, true, null, false);
		TextEdit createTextEdit = organizeImportsOperation.createTextEdit(null);
		// An empty MultiTextEdit at offset 0 with no children means there is nothing to change,
		// which is signalled by null rather than by an empty EditList.
		if ((createTextEdit instanceof MultiTextEdit && createTextEdit.getOffset() == 0
						&& createTextEdit.getLength() == 0) && createTextEdit.getChildrenSize() == 0) {
			return null;
		}
		List<SourceEdit> changeEdits = EditCollector.editsFromEdit(createTextEdit, ctx.getTemplate());
		return new EditList(applyAndListImports(changeEdits, ctx));
	}

	public static List<String> applyAndListImports(List<SourceEdit> changeEdits, AnalysisRequest ctx) throws Exception {
		ScriptTemplate src = ctx.getTemplate();
		PlainDocument doc = new PlainDocument();
		doc.insertString(0, src.generate(), null);
		for (SourceEdit e : changeEdits) {
			try {
				// Edits must be applied in list order, because each offset was recorded against
				// the text left by the ones before it; an edit at a bad location is printed and
				// skipped while the rest still apply.
				doc.replace(e.getFullSourceOffset(), e.getFullSourceLength(), e.getText(),
						null);
			} catch (BadLocationException e2) {
				e2.printStackTrace();
			}
		}
		// The edited text replaces the request's source before its imports are read; the finally
		// block refreshes the request even when reading them fails.
		ctx.setSource(doc.getText(0, doc.getLength()));
		try {
			return Arrays.stream(ctx.getUnit().getImports())
					.map(Unchecked.function((IJavaElement m) -> {
						IImportDeclaration i = (IImportDeclaration) m;
						// A declaration whose flags have the tested bit set is listed with a
						// "static " prefix, e.g. "static java.lang.Math.max".
						String prefix = (i.getFlags() & 8) != 0 ? "static " : "";
						return prefix + i.getElementName();
					})).toList();
		} finally {
			ctx.refresh();
		}
	}
}
