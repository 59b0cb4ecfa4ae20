/*
 * Turns a batch of compiler problems found in a script template into a list of quick-fix
 * proposals, each with a distinct name. collectProposals parses the compilation unit and builds
 * one invocation context that spans every problem. It converts the problems to problem locations
 * and passes each through isNewProblem, which records handled ids in a set shared across the loop.
 * Locations that survive go to addProposalsForProblem, which picks a builder by problem id;
 * builders append ChangeProposal wrappers to one result list. That list is then collapsed by name,
 * keeping the first entry, so dispatch order decides which of two same-named proposals survives.
 */
package com.welneria.codeeditor.analysis.eclipse.staticaccess;

import com.welneria.codeeditor.analysis.AnalysisResult2;
import com.welneria.codeeditor.analysis.ProblemId;
import com.welneria.codeeditor.analysis.Selection;
import com.welneria.codeeditor.analysis.eclipse.AnalysisRequest;
import com.welneria.codeeditor.analysis.eclipse.AstUtils;
import com.welneria.codeeditor.analysis.eclipse.EclipseSupport;
import com.welneria.codeeditor.analysis.eclipse.refactor.ChangeProposal;
import com.welneria.codeeditor.analysis.eclipse.refactor.InvocationContext;
import com.welneria.codeeditor.completion.ScriptTemplate;
import com.welneria.codeeditor.EditorMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.manipulation.CUCorrectionProposalCore;
import org.eclipse.jdt.core.refactoring.CompilationUnitChange;
import org.eclipse.jdt.internal.corext.fix.IProposableFix;
import org.eclipse.jdt.internal.corext.fix.UnimplementedCodeFixCore;
import org.eclipse.jdt.internal.corext.fix.UnusedCodeFixCore;
import org.eclipse.jdt.internal.ui.fix.UnnecessaryCodeCleanUpCore;
import org.eclipse.jdt.internal.ui.text.correction.proposals.FixCorrectionProposalCore;
import org.eclipse.jdt.internal.ui.text.correction.proposals.ReplaceCorrectionProposalCore;
import org.eclipse.jdt.ui.text.java.IInvocationContext;
import org.eclipse.jdt.ui.text.java.IProblemLocation;

public class ProblemFixes {
	/**
	 * Exceptions from parsing or from any builder propagate to the caller, and nothing collected
	 * before the failure is returned. The template translates the problems' offsets into offsets
	 * in the generated source that the AST is built from.
	 */
	public static List<AnalysisResult2> collectProposals(List<ProblemId> problems, AnalysisRequest analysisRequest) throws Exception {
		ICompilationUnit compilationUnit = analysisRequest.getCompilationUnit();
		
		CompilationUnit ast = AstUtils.parse(compilationUnit);
		
		// One selection covers all problems together, so every builder sees the same context
		// offset and length rather than one that matches its own problem.
		Selection range = getRange(problems, analysisRequest.getTemplate());
		InvocationContext invocationContext = new InvocationContext(
				compilationUnit, 
				range.getOffset(), 
				range.getLength(), 
				ast);
		
		List<IProblemLocation> problemLocations = EclipseSupport.toProblemLocations(problems, analysisRequest.getTemplate());

		// Ids are recorded here, not locations, so when the same id is reported at two places only
		// the first location in problemLocations gets proposals.
		Set<Integer> reportedProblems = new HashSet<Integer>();
		List<AnalysisResult2> result = new ArrayList<>();
		for (IProblemLocation current : problemLocations) {
			if (isNewProblem(current, problemLocations, reportedProblems)) {
				addProposalsForProblem(current, result, invocationContext, analysisRequest);
			}
		}
		
		// keep only the first proposal for each name, in their original order
		return new ArrayList<>(
				result.stream().collect(
						Collectors.toMap(
									AnalysisResult2::getName, 
									Function.identity(), 
									(p, q) -> p, 
									LinkedHashMap::new)).values());
	}

	/**
	 * Returns true only the first time an id is seen, and records it as a side effect. For ids [A,
	 * B, A] the results are true, true, false.
	 */
	private static boolean isNewProblem(
			IProblemLocation currentIssue,
			List<IProblemLocation> allIssues,
			Set<Integer> reportedProblemIdentifiers) {
		final int identifier = currentIssue.getProblemId();
		if (reportedProblemIdentifiers.contains(identifier)) {
			return false;
		}

		// problem 570425394 is skipped when a problem 16777218 with the same arguments exists
		if (identifier == 570425394) {
			// Arguments are compared element by element with deepEquals. On a match the id is
			// still recorded, so later locations with the same id return false at the first check
			// without scanning the list again.
			for (IProblemLocation syntaxError : allIssues) {
				if (syntaxError.getProblemId() == 16777218
						&& Arrays.deepEquals(syntaxError.getProblemArguments(), currentIssue.getProblemArguments())) {
					reportedProblemIdentifiers.add(identifier);
					return false;
				}
			}
		}

		// each problem id is handled only once
		return reportedProblemIdentifiers.add(identifier);
	}

	/**
	 * Several ids share one handler, and handlers differ in the flags and constants they pass on:
	 * the two type cases differ only in the boolean, and the modifier-change cases differ only in
	 * the ModifierChange value. An id not listed reaches the default branch and adds nothing.
	 */
	private static void addProposalsForProblem(IProblemLocation problem, List<AnalysisResult2> proposals,
			IInvocationContext invocationContext, AnalysisRequest analysisRequest) throws Exception {
		int id = problem.getProblemId();

		// ids are the problem ids reported by the JDT compiler
		switch (id) {
		case 16777218:
			TypeFixes.addTypeProposals(problem, proposals, false, invocationContext, analysisRequest);
			break;

		case 16777220:
			TypeFixes.addTypeProposals(problem, proposals, true, invocationContext, analysisRequest);
			break;

		case 16777233:
		case 16777235:
			TypeMismatchFixes.addTypeMismatchProposals(problem, proposals, invocationContext, analysisRequest);
			break;

		case 16777518:
		case 16777519:
		case 16777520:
		case 16777521:
		case 16777522:
		case 16777525:
		case 16777966:
		case 16777969:
		case 33554774:
		case 33554775:
		case 33554777:
		case 33554778:
		case 33555183:
		case 67109220:
		case 67109222:
		case 67109223:
		case 67109225:
		case 67109233:
		case 67109260:
		case 67109271:
		case 67109624:
		case 67109914:
			ModifierFixes.addModifierProposals(problem, proposals, 5, invocationContext, analysisRequest);
			break;

		case 16777549:
			ModifierFixes.addTypeModifierProposals(invocationContext, problem, proposals, analysisRequest);
			break;

		case 16777796:
			TypeMismatchFixes.addIncompatibleTypeProposals(problem, proposals, invocationContext, analysisRequest);
			break;

		case 33554515:
			FieldFixes.addFieldProposals(problem, proposals, invocationContext, analysisRequest);
			break;

		case 67108948:
		case 570425420:
		case 570425422:
		case 603979893:
		case 603979895:
			StaticAccessFixes.addStaticAccessProposals(problem, proposals, invocationContext, analysisRequest);
			break;

		case 67108969:
			MethodFixes.addMethodProposals(problem, proposals, invocationContext, analysisRequest);
			break;

		case 67109227:
		case 67109622:
		case 67109629:
		case 603979889:
			ModifierFixes.addMethodModifierProposals(invocationContext, problem, proposals, analysisRequest);
			break;

		case 67109264:
		case 67109627:
			addUnimplementedMethodsProposal(problem, proposals, invocationContext, analysisRequest);
			break;

		case 67109265:
			ModifierFixes.addModifierChangeProposals(problem, proposals, ModifierFixes.ModifierChange.TO_NON_FINAL,
					invocationContext, analysisRequest);
			break;

		case 67109269:
		case 67109273:
		case 67109274:
			ModifierFixes.addModifierChangeProposals(problem, proposals, ModifierFixes.ModifierChange.TO_VISIBLE,
					invocationContext, analysisRequest);
			break;

		case 67109270:
			ModifierFixes.addModifierChangeProposals(problem, proposals, ModifierFixes.ModifierChange.TO_NON_STATIC,
					invocationContext, analysisRequest);
			break;

		case 67109635:
		case 603979884:
			MethodFixes.addMethodReferenceProposals(problem, proposals, invocationContext, analysisRequest);
			break;

		case 268435841:
		case 268435842:
		case 268435843:
		case 268435844:
		case 268435846:
			TypeFixes.addImportProposals(problem, proposals, invocationContext, analysisRequest);
			break;

		case 536870973:
			addUnusedMemberProposals(proposals, problem, invocationContext, analysisRequest);
			break;

		case 536871061:
		case 536871073:
			RemoveStatementFix.removeCoveringNode(proposals, problem, invocationContext, analysisRequest);
			break;

		case 553648309:
			addRemoveCastProposal(proposals, problem, invocationContext, analysisRequest);
			break;

		case 1610612995:
			addMissingQuoteProposal(problem, proposals, analysisRequest);
			break;

		default:
			break;
		}
	}

	/**
	 * The start is the smallest mapped start offset and the end is the largest mapped end offset.
	 * For example, problems mapping to 10..15 and 40..42 give start 10 and end 42. With no
	 * problems the loop never runs, so start stays Integer.MAX_VALUE and end stays
	 * Integer.MIN_VALUE.
	 */
	private static Selection getRange(List<ProblemId> problemIds, ScriptTemplate template) {
		int startOffset = Integer.MAX_VALUE;
		int endOffset = Integer.MIN_VALUE;
		for (ProblemId problemId : problemIds) {
			startOffset = Math.min(template.toGeneratedOffset(problemId.getStartOffset()), startOffset);
			endOffset = Math.max(template.toGeneratedOffset(problemId.getEndOffset()), endOffset);
		}
		return Selection.create(startOffset, endOffset);
	}
	
	/**
	 * Inserts a single double-quote character. Replacing a length of 0 makes the edit a pure
	 * insertion at the chosen offset. That offset comes from EclipseSupport.findInsertOffset,
	 * given a start one character past the problem's end, the problem's own start, and the
	 * line-break characters. The proposal is built against the request's unit with relevance 0.
	 */
	private static void addMissingQuoteProposal(IProblemLocation problem, List<AnalysisResult2> proposals, AnalysisRequest analysisRequest) {
		int start = problem.getOffset() + problem.getLength() + 1;
		int length = 0;

		int declarationOffset = problem.getOffset();
		int offset = EclipseSupport.findInsertOffset(start, declarationOffset, "\n\r", analysisRequest.getUnit());

		ReplaceCorrectionProposalCore proposal = new ReplaceCorrectionProposalCore(
				EditorMessages.getString("insert.missing.quote.label"),
				analysisRequest.getUnit(), 
				offset, 
				length,
				"\"", 
				0);
		proposals.add(new ChangeProposal(proposal, analysisRequest));
	}
	
	/**
	 * When the fix factory returns null, no proposal is added. createChange receives a null
	 * progress monitor. A CoreException is printed and swallowed, so a failure only leaves this
	 * proposal out, and the other problems are still processed.
	 */
	private static void addUnimplementedMethodsProposal(IProblemLocation problem, List<AnalysisResult2> proposals, IInvocationContext invocationContext, AnalysisRequest analysisRequest) {
		IProposableFix fix = UnimplementedCodeFixCore.createAddUnimplementedMethodsFix(invocationContext.getASTRoot(), problem);
		if (fix != null) {
			try {
				CompilationUnitChange fixChange = fix.createChange(null);
				CUCorrectionProposalCore proposal = new CUCorrectionProposalCore(
						EditorMessages.getString("add.unimplemented.methods.label"),
						fixChange.getCompilationUnit(), 
						fixChange,
						10);
				proposals.add(new ChangeProposal(proposal, analysisRequest));
			} catch (CoreException exception) {
				exception.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds up to two proposals for the same member: one that also removes the assignments and one
	 * that keeps them. Each is built independently, so either can be missing if its fix is null or
	 * fails.
	 */
	private static void addUnusedMemberProposals(List<AnalysisResult2> proposals, IProblemLocation problem, IInvocationContext invocationContext, AnalysisRequest analysisRequest) {
		addUnusedMemberProposal(proposals, problem, true, invocationContext, analysisRequest);
		addUnusedMemberProposal(proposals, problem, false, invocationContext, analysisRequest);
	}

	private static void addUnusedMemberProposal(
			List<AnalysisResult2> proposals, 
			IProblemLocation problem, 
			boolean removeAssignments, 
			IInvocationContext invocationContext, 
			AnalysisRequest analysisRequest) {
		UnusedCodeFixCore fix = UnusedCodeFixCore.createUnusedMemberFix(invocationContext.getASTRoot(), problem, removeAssignments);
		if (fix != null) {
			try {
				CompilationUnitChange cuChange = fix.createChange(null);
				// The change name is converted for display and placed into the localized label.
				// The core proposal is still built with the raw change name and then renamed
				// through setDisplayName.
				String changeName = EclipseSupport.toDisplayName(cuChange.getName());
				String proposalName;
				if (removeAssignments) {
					proposalName = EditorMessages.getString("remove.0.with.assignments", new Object[]{changeName});
				} else {
					proposalName = EditorMessages.getString("remove.0.keep.assignments", new Object[]{changeName});
				}
				CUCorrectionProposalCore proposalCore = new CUCorrectionProposalCore(cuChange.getName(), cuChange.getCompilationUnit(), cuChange, 10);
				proposalCore.setDisplayName(proposalName);
				proposals.add(new ChangeProposal(proposalCore, analysisRequest));
			} catch (CoreException exception) {
				exception.printStackTrace();
			}
		}
	}
	
	/**
	 * The cleanup gets an options map that turns on unnecessary-cast removal, so the
	 * FixCorrectionProposalCore applies the cast fix through that cleanup. When the fix factory
	 * returns null, nothing is added.
	 */
	public static void addRemoveCastProposal(List<AnalysisResult2> proposals, IProblemLocation problem, IInvocationContext invocationContext, AnalysisRequest analysisRequest) {
		UnusedCodeFixCore fixCore = UnusedCodeFixCore.createRemoveUnusedCastFix(invocationContext.getASTRoot(), problem);
		if (fixCore != null) {
			Map<String, String> options = new Hashtable<String, String>();
			options.put("cleanup.remove_unnecessary_casts", "true");
			FixCorrectionProposalCore proposal = new FixCorrectionProposalCore(fixCore, new UnnecessaryCodeCleanUpCore(options), 10, invocationContext);
			proposal.setDisplayName(EditorMessages.getString("remove.cast.label"));
			proposals.add(new ChangeProposal(proposal, analysisRequest));
		}
	}
}
