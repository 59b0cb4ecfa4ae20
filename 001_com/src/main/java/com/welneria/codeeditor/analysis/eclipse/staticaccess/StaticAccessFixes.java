/*
 * Turns a static-access compiler problem into quick-fix proposals built on Eclipse JDT's
 * code-style fixes. The method first asks for an indirect-access fix and only falls back to the
 * non-static-access fixes when that returns null. Each fix found is wrapped in a
 * FixCorrectionProposalCore together with a CodeStyleCleanUpCore whose options enable the matching
 * qualification cleanup. It gets a localized label when a display name is available and is
 * appended to the caller's list as a ChangeProposal.
 */
package com.welneria.codeeditor.analysis.eclipse.staticaccess;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.analysis.AnalysisResult2;
import com.welneria.codeeditor.analysis.eclipse.AnalysisRequest;
import com.welneria.codeeditor.analysis.eclipse.EclipseSupport;
import com.welneria.codeeditor.analysis.eclipse.refactor.ChangeProposal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.internal.corext.fix.CodeStyleFixCore;
import org.eclipse.jdt.internal.corext.fix.CompilationUnitRewriteOperationsFixCore;
import org.eclipse.jdt.internal.corext.fix.IProposableFix;
import org.eclipse.jdt.internal.ui.fix.CodeStyleCleanUpCore;
import org.eclipse.jdt.internal.ui.text.correction.proposals.FixCorrectionProposalCore;
import org.eclipse.jdt.ui.text.java.IInvocationContext;
import org.eclipse.jdt.ui.text.java.IProblemLocation;

/**
 * Various fixes to Static problems.
 */
public class StaticAccessFixes
{
	/**
	 * Appends zero, one or two proposals to the given list, which is changed in place. Nothing is
	 * added when both fix factories return null.
	 */
	static void addStaticAccessProposals(IProblemLocation problem, List<AnalysisResult2> proposals,
			IInvocationContext context, AnalysisRequest properties) throws CoreException
	{
		IProposableFix fix= CodeStyleFixCore.createIndirectAccessToStaticFix(context.getASTRoot(), problem);
		
		if (fix != null)
		{
			// These options enable qualifying static member accesses with the declaring class,
			// including accesses made through subtypes.
			Map options= new HashMap();
			options.put("cleanup.qualify_static_member_accesses_with_declaring_class", "true");
			options.put("cleanup.qualify_static_member_accesses_through_subtypes_with_declaring_class", "true");

			// 12 is the proposal relevance; the instance-based alternative further down uses 11,
			// so it ranks below the proposals given 12.
			final FixCorrectionProposalCore core = new FixCorrectionProposalCore(fix, new CodeStyleCleanUpCore(options), 12, context);
			String displayString = EclipseSupport.toDisplayName(fix.getDisplayString());
			// When toDisplayName yields null, the core keeps whatever label it already has instead
			// of the localized one.
			if (displayString != null)
			{
				core.setDisplayName(EditorMessages.getString("change.static.access.to.0", new Object[]{displayString})); //$NON-NLS-1$
			}
			proposals.add(new ChangeProposal(core, properties));
		}
		else
		{
			/*
			 * If we have a non-static access, suggest change to access using Class
			 * Name or an Instance when the member is static.
			 */
			CompilationUnitRewriteOperationsFixCore[] fixes= CodeStyleFixCore.createNonStaticAccessFixes(context.getASTRoot(), problem);
			// The entry at index 0 becomes the declaring-class proposal, labelled with the
			// declaring message key; a second entry, if present, adds an instance-based proposal.
			if (fixes != null)
			{
				fix = fixes[0];
				Map options= new HashMap();
				options.put("cleanup.qualify_static_member_accesses_with_declaring_class", "true");
				options.put("cleanup.qualify_static_member_accesses_through_instances_with_declaring_class", "true");

				final FixCorrectionProposalCore core = new FixCorrectionProposalCore(fix, new CodeStyleCleanUpCore(options), 12, context);
				String displayString = EclipseSupport.toDisplayName(fix.getDisplayString());
				if (displayString != null)
				{
					core.setDisplayName(EditorMessages.getString("change.static.using.0.declaring", new Object[]{displayString})); //$NON-NLS-1$
				}
				proposals.add(new ChangeProposal(core, properties));
				
				// This proposal enables all three qualification options, covering direct, subtype
				// and instance accesses, and uses relevance 11, one below the first proposal.
				if (fixes.length > 1)
				{
					options= new HashMap();
					options.put("cleanup.qualify_static_member_accesses_with_declaring_class", "true");
					options.put("cleanup.qualify_static_member_accesses_through_subtypes_with_declaring_class", "true");
					options.put("cleanup.qualify_static_member_accesses_through_instances_with_declaring_class", "true");

					displayString = EclipseSupport.toDisplayName(fix.getDisplayString());
					fix = fixes[1];
					final FixCorrectionProposalCore instanceCore = new FixCorrectionProposalCore(fix, new CodeStyleCleanUpCore(options), 11, context);
					if (displayString != null)
					{
						instanceCore.setDisplayName(EditorMessages.getString("change.static.using.0.instance", new Object[]{displayString})); //$NON-NLS-1$
					}
					proposals.add(new ChangeProposal(instanceCore, properties));
				}
			}
		}
	}
}
