/*
 * Base selection step that shows reference chains for selected nodes. The constructor collects the
 * distinct reference directions into a sorted set. That set and the number of references then
 * decide the title wording and the referenceDirection XML attribute. fillPanel builds a tree
 * selector over the references, and writeDetails exports through that selector, so fillPanel must
 * run first. addDetailsXml writes one referenceChain element per reference, built from its tree
 * nodes.
 */
package com.zendeno.frontend.description;

import com.welneria.framework.listener.ListUtil;
import com.zendeno.core.calltree.request.ReferenceDirection;
import com.zendeno.frontend.calltree.legend.AttributeProvider;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.SelectionStep;
import com.zendeno.frontend.heap.selection.references.view.ReferenceChainOptions;
import com.zendeno.frontend.heap.selection.references.view.ReferenceView;
import com.zendeno.frontend.references.view.SelectedNode;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom2.Element;

public abstract class ReferenceChainSection extends SelectionStep {
	/**
	 * Kept in the given order; the panel, HTML and XML all follow it.
	 */
	private List<SelectedNode> references;
	private ReferenceView view;
	/**
	 * May be null when the three-argument constructor is used; it is passed on unchanged to the
	 * tree selector.
	 */
	private ReferenceChainOptions filter;
	/**
	 * Distinct directions in sorted order; if several references share one direction, the set has
	 * a single member.
	 */
	private SortedSet<ReferenceDirection> referenceDirections;
	private SelectionStep.ItemSelector chainSection;

	protected ReferenceChainSection(List<SelectedNode> references, DescriptionContext context, ReferenceView view) {
		this(references, context, view, null);
	}

	protected ReferenceChainSection(List<SelectedNode> references, DescriptionContext context, ReferenceView view, ReferenceChainOptions filter) {
		super(context);

		this.references = references;
		this.view = view;
		this.filter = filter;

		this.referenceDirections = new TreeSet<ReferenceDirection>();

		for (SelectedNode node : references) {
			this.referenceDirections.add(node.getDirection());
		}
	}

	protected abstract String titlePrefix();

	@Override
	protected String getStepName() {
		StringBuilder buf = new StringBuilder(titlePrefix());

		if (this.references.size() == 1) {
			// One reference uses its direction's singular label, capitalized only when the prefix
			// is empty.
			appendReference(this.referenceDirections.first().getLabel(false), buf);
		} else if (this.referenceDirections.size() == 1) {
			// Several references that share one direction use its plural label in the
			// multiple-references message.
			buf.append(HeapWalkerMessages.getString("multiple.0.references.label", new Object[]{this.referenceDirections.first().getLabel(true)}));
		} else {
			// Mixed directions, and also an empty reference list, fall back to the generic text;
			// first() is never called on an empty set here.
			buf.append(HeapWalkerMessages.getString("multiple.references.label"));
		}

		if (this.view != null) {
			buf.append(" ");
			// The view's text is lowercased before it is put into the localized phrase.
			buf.append(HeapWalkerMessages.getString("in.the.0.view.label", new Object[]{this.view.toString().toLowerCase()}));
		}

		return buf.toString();
	}

	private void appendReference(String text, StringBuilder buf) {
		// Capitalizes only when the text starts the title, which happens when titlePrefix returned
		// an empty string.
		if (buf.length() == 0) {
			buf.append(ListUtil.capitalize(text));
		} else
			buf.append(text);
	}

	@Override
	protected void fillPanel(JPanel panel) {
		// The selector shows each reference as the tree node list returned by getTreeNodes.
		this.chainSection = new SelectionStep.TreeItemSelector(panel, this.references, HeapWalkerMessages.getString("reference.chain.label"), this.filter) {
			@Override
			protected List<? extends DefaultMutableTreeNode> getNodes(Object item) {
				return ((SelectedNode) item).getTreeNodes();
			}
		};
	}

	@Override
	protected void writeDetails(PrintWriter out, File attachmentDir) {
		this.chainSection.writeItems(out, attachmentDir);
	}


	@Override
	protected void fillStatistics(Element element) {
		super.fillStatistics(element);

		if (this.view != null) {
			// The view attribute is left out when no view was given.
			element.setAttribute("view", this.view.getXmlValue());
		}
		// "mixed" is written whenever the number of distinct directions is not exactly one,
		// including zero.
		element.setAttribute("referenceDirection", (this.referenceDirections.size() == 1) ? this.referenceDirections.first().getXmlValue() : "mixed");
	}

	@Override
	protected void addDetailsXml(Element detailsElement) {
		super.addDetailsXml(detailsElement);

		for (SelectedNode reference : this.references) {
			Element chainElement = new Element("referenceChain");

			for (DefaultMutableTreeNode treeNode : reference.getTreeNodes()) {
				// Only tree nodes that provide attributes become children; other nodes in the
				// chain are skipped.
				if (treeNode instanceof AttributeProvider)
					addChild((AttributeProvider) treeNode, chainElement);
			}
			detailsElement.addContent(chainElement);
		}
	}
}
