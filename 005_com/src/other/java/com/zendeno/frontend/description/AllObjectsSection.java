/*
 * Selection step for the starting set of objects, either all objects or only recorded ones. It
 * holds five flags that setSelection copies from a SnapshotOptions selection. One flag switches a
 * garbage collection clause in the title, and four choose which reference kinds count as included.
 * The title, both reference lists and the XML attributes are all built from these flags, so they
 * reflect the last SnapshotOptions passed to setSelection. The panel and HTML output add nothing.
 */
package com.zendeno.frontend.description;

import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.snapshot.SnapshotOptions;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.SelectionStep;
import com.zendeno.frontend.probesettings.RetentionTypeChooser;
import com.zendeno.backend.MessageBundle;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.jdom2.Element;

public class AllObjectsSection extends SelectionStep {
	/**
	 * This flag and the four reference flags start false and change only in setSelection.
	 */
	private boolean fullGc;
	private boolean recorded;
	private boolean softIncluded;
	private boolean weakIncluded;
	private boolean phantomIncluded;
	private boolean finalizerIncluded;

	public AllObjectsSection(boolean recorded, DescriptionContext context) {
		super(context);
		this.recorded = recorded;
	}

	@Override
	public void setSelection(HeapDumpSetData selection) {
		super.setSelection(selection);

		// Selections that are not SnapshotOptions leave every flag as it was.
		if (selection instanceof SnapshotOptions) {
			SnapshotOptions options = (SnapshotOptions) selection;
			// Each flag is read from the option getter shown, as it stands.
			this.fullGc = options.isShowGroups();
			this.softIncluded = options.isShowCounts();
			this.weakIncluded = options.isShowTotals();
			this.phantomIncluded = options.isShowPercent();
			this.finalizerIncluded = options.isShowRetained();
		}
	}

	@Override
	protected String getStepName() {
		StringBuilder title = new StringBuilder();

		// The title starts with either the recorded-objects scope or the all-objects scope.
		if (this.recorded) {
			title.append(MessageBundle.getMessage("object.scope.recorded.objects"));
		} else {
			title.append(MessageBundle.getMessage("object.scope.all.objects"));
		}

		// The full GC clause and the retained reference kinds are added only when fullGc is set;
		// otherwise the reference flags have no effect on the title.
		if (this.fullGc) {
			title.append(", ");
			title.append(HeapWalkerMessages.getString("after.full.gc.label"));
			title.append(", ");
			title.append(HeapWalkerMessages.getString("retaining.0.label", new Object[]{RetentionTypeChooser.describeReferences(getIncludedTypes())}));
		}

		return title.toString();
	}

	/**
	 * Uses the fixed order soft, weak, phantom, finalizer; with only soft and phantom set, the
	 * result is [soft, phantom].
	 */
	public List<String> getIncludedTypes() {
		List<String> list = new ArrayList<String>();
		if (this.softIncluded) {
			list.add("soft");
		}
		if (this.weakIncluded) {
			list.add("weak");
		}
		if (this.phantomIncluded) {
			list.add("phantom");
		}
		if (this.finalizerIncluded) {
			list.add("finalizer");
		}
		return list;
	}

	/**
	 * Complement of getIncludedTypes: for soft and phantom set, the result is [weak, finalizer].
	 * Together the two lists hold each of the four names exactly once.
	 */
	public List<String> getExcludedTypes() {
		List<String> list = new ArrayList<String>();
		if (!this.softIncluded) {
			list.add("soft");
		}
		if (!this.weakIncluded) {
			list.add("weak");
		}
		if (!this.phantomIncluded) {
			list.add("phantom");
		}
		if (!this.finalizerIncluded) {
			list.add("finalizer");
		}
		return list;
	}

	@Override
	protected void fillPanel(JPanel panel) {
	}

	@Override
	protected void writeDetails(PrintWriter out, File attachmentDir) {
	}

	@Override
	public String getXmlName() {
		return "allObjects";
	}

	@Override
	protected void fillStatistics(Element element) {
		super.fillStatistics(element);
		// Only recorded and fullGc are written; the four reference flags do not appear in the XML
		// attributes.
		element.setAttribute("recorded", Boolean.toString(this.recorded));
		element.setAttribute("fullGc", Boolean.toString(this.fullGc));
	}
}
