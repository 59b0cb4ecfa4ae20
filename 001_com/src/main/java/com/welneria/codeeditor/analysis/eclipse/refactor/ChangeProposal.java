/*
 * Adapts a JDT correction proposal, paired with the request it was computed for, to
 * AnalysisResult2. The proposal's change is converted to source edits on first use and cached.
 * getEditList and getPreview are both built from that one cached list against the request's
 * template.
 */
package com.welneria.codeeditor.analysis.eclipse.refactor;

import com.welneria.codeeditor.analysis.AnalysisRecord;
import com.welneria.codeeditor.analysis.AnalysisResult2;
import com.welneria.codeeditor.analysis.EditList;
import com.welneria.codeeditor.analysis.eclipse.AnalysisRequest;
import com.welneria.codeeditor.analysis.eclipse.SourceEdit;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.manipulation.ChangeCorrectionProposalCore;
import org.eclipse.ltk.core.refactoring.Change;

public class ChangeProposal implements AnalysisResult2 {
	private ChangeCorrectionProposalCore context;
	private AnalysisRequest buildPreview;
	/**
	 * Null until the first getEditList or getPreview call, then reused; editsFromChange never
	 * returns null, so an empty result is cached too.
	 */
	private List<SourceEdit> buildEdits;

	public ChangeProposal(ChangeCorrectionProposalCore proposal, AnalysisRequest request) {
		this.context = proposal;
		this.buildPreview = request;
	}

	@Override // com.welneria.codeeditor.analysis.AnalysisResult2
	public String getName() {
		return this.context.getName();
	}

	protected Change getChange() throws CoreException {
		return this.context.getChange();
	}

	public AnalysisRequest getContext() {
		return this.buildPreview;
	}

	@Override // com.welneria.codeeditor.analysis.AnalysisResult2
	public EditList getEditList() throws Exception {
		// applyAndListImports writes the edited text into the request's source and returns its
		// import lines, so this call changes the request rather than only reading it.
		return new EditList(ImportEditor.applyAndListImports(getEdits(), getContext()));
	}

	@Override // com.welneria.codeeditor.analysis.AnalysisResult2
	public AnalysisRecord getPreview() throws Exception {
		// The preview keeps only those cached edits whose offset the template reports as original.
		return EditCollector.resultFromEdits(getEdits(), getContext().getTemplate());
	}

	private List<SourceEdit> getEdits() throws CoreException {
		if (this.buildEdits == null) {
			this.buildEdits = EditCollector.editsFromChange(getChange(), getContext().getTemplate());
		}
		return this.buildEdits;
	}
}
