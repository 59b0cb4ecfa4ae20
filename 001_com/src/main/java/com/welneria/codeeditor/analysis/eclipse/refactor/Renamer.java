/*
 * Renames the Java element at a source offset through the LTK rename refactoring and returns the
 * resulting edits as an AnalysisRecord. Only local variables get a rename processor; for anything
 * else the result carries a localized message instead of edits.
 */
package com.welneria.codeeditor.analysis.eclipse.refactor;

import com.welneria.codeeditor.analysis.AnalysisRecord;
import com.welneria.codeeditor.analysis.eclipse.AnalysisRequest;
import com.welneria.codeeditor.analysis.eclipse.AstUtils;
import com.welneria.codeeditor.EditorMessages;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.ILocalVariable;
import org.eclipse.jdt.internal.corext.refactoring.rename.JavaRenameProcessor;
import org.eclipse.jdt.internal.corext.refactoring.rename.RenameLocalVariableProcessor;
import org.eclipse.ltk.core.refactoring.CheckConditionsOperation;
import org.eclipse.ltk.core.refactoring.CreateChangeOperation;
import org.eclipse.ltk.core.refactoring.participants.RenameRefactoring;

public class Renamer {

	public static AnalysisRecord rename(int offset, String name, AnalysisRequest ctx) throws Exception {
		// The request is refreshed before the lookup, so the element at the offset is found in the
		// refreshed state.
		ctx.refresh();
		JavaRenameProcessor processor = createRenameProcessor(offset, ctx);
		if (processor == null) {
			return RefactoringResultImpl.withSource(EditorMessages.getString("cannot.be.renamed.alert"));
		}
		processor.setNewElementName(name);
		ctx.getProject().writeUnits();
		RenameRefactoring refactoring = new RenameRefactoring(processor);
		CheckConditionsOperation operation = new CheckConditionsOperation(refactoring, 6);
		CreateChangeOperation createChangeOperation =
				new CreateChangeOperation(operation, 4);
		// A single run checks the conditions and then builds the change; a resulting status of
		// severity 4 or more makes rename throw a RuntimeException with no message instead of
		// returning edits.
		createChangeOperation.run(new NullProgressMonitor());
		if (operation.getStatus().getSeverity() >= 4) {
			throw new RuntimeException();
		}
		return EditCollector.resultFromChange(createChangeOperation.getChange(), ctx.getTemplate());
	}

	/**
	 * Returns null when no element lies at the offset or when it is anything but a local variable;
	 * rename turns that null into a result carrying the localized cannot-be-renamed message.
	 */
	private static JavaRenameProcessor createRenameProcessor(int offset, AnalysisRequest ctx) throws Exception {
		IJavaElement element = AstUtils.elementAt(offset, ctx);
		if (element == null) {
			return null;
		}
		return switch (element) {
			case ILocalVariable variable -> new RenameLocalVariableProcessor(variable);
			default -> null;
		};
	}
}
