package com.zendeno.frontend.widgets;

import com.welneria.framework.gui.sections.SectionEntry;
import com.welneria.framework.gui.sections.SectionNode;
import com.welneria.framework.util.ContentEntry;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.ExportJob;
import com.zendeno.frontend.views.ProfilerWindow;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * A {@link TitledPanel} that can handle sections below it.
 */
public abstract class SectionPanel<W extends ProfilerWindow> extends TitledPanel<W> {
	/**
	 * Order of addition is the order used for children, exports and lookups.
	 */
	private List<SectionEntry<AutoUpdatable<W>>> sections;

	public SectionPanel(W target, ViewColumn<W> provider) {
		super(target, provider);
		sections = new ArrayList<SectionEntry<AutoUpdatable<W>>>();
	}

	@Override
	protected String getKind() {
		return "section";
	}

	public abstract void buildSection(AutoUpdatable<W> visibleSection);

	@Override
	public Collection<? extends SectionNode> getChildren() {
		return sections;
	}

	@Override
	public boolean isContainer() {
		return true;
	}

	/**
	 * Name of the card panel of this section panel.
	 */
	@Override
	protected String getCardName() {
		return "section";
	}

	/**
	 * Returns all sections of this {@code SectionPanel}.
	 * 
	 * @return The sections of this panel.
	 */
	public List<AutoUpdatable<W>> getSections() {
		return sections.stream().map(SectionEntry<AutoUpdatable<W>>::getContent).collect(Collectors.toList());
	}

	public List<? extends ContentEntry<AutoUpdatable<W>>> getEntries() {
		return sections;
	}

	/**
	 * Find the export view corresponding to the given name.
	 * 
	 * @param job
	 *            The export job that has a name of the view to find.
	 * @return The found export view, or null if no such view exists.
	 */
	public ExportableView<W> findExportView(ExportJob job) {
		String name = job.getName().toLowerCase();
		for (ContentEntry<AutoUpdatable<W>> e : getEntries()) {
			String s;
			if (e instanceof NamedEntry) {
				s = ((NamedEntry) e).getName();
			} else {
				// A named entry is returned even when its content is not exportable, so the result
				// can still be null.
				ExportableView<W> view = ExportableView.asExportView(e.getContent());
				if (view == null) {
					continue;
				}
				s = view.getDescription();
			}
			if (s != null && s.toLowerCase().equals(name)) {
				return ExportableView.asExportView(e.getContent());
			}
		}
		return null;
	}

	/**
	 * Check if the sections of this panel have the export view named by the specified job.
	 * 
	 * @param job
	 *            The export job to check.
	 * @return {@code true} if the view exists.
	 */
	public boolean hasExportView(ExportJob job) {
		return findExportView(job) != null;
	}

	/**
	 * Returns all visible sections of this {@code SectionPanel}.
	 * 
	 * @return Current visible sections of this {@code SectionPanel}.
	 */
	public Collection<AutoUpdatable<W>> getVisibleSections() {
		return sections.stream().filter(ContentEntry::isVisible).map(SectionEntry<AutoUpdatable<W>>::getContent)
			.collect(Collectors.toList());
	}

	/**
	 * Adds a new section to this {@code SectionPanel}.
	 * 
	 * @param entry
	 *            The section to add.
	 */
	public void addSection(SectionEntry<AutoUpdatable<W>> entry) {
		sections.add(entry);
	}

	public void removeSection(SectionEntry<AutoUpdatable<W>> entry) {
		sections.remove(entry);
	}

	/**
	 * Returns the visible section that is the specified component.
	 * 
	 * @param wrapped
	 *            The component to search a section for.
	 * @return The matching section. Returns {@code null} if the specified component does not belong to this
	 *         {@code SectionPanel}.
	 */
	protected AutoUpdatable<W> findSectionFor(Component wrapped) {
		Component component = unwrapComponent(wrapped);
		return sections.stream().filter(ContentEntry::isVisible).filter(e -> e.getContent() == component)
			.map(SectionEntry<AutoUpdatable<W>>::getContent).findFirst().orElse(null);
	}

	private Component unwrapComponent(Component wrapped) {
		if (wrapped instanceof AutoUpdatable.HasWrappedComponent) {
			wrapped = ((AutoUpdatable.HasWrappedComponent) wrapped).getWrapped();
		}
		return wrapped;
	}

	public void onLoad() {
	}

	public boolean loadSectionState(Properties properties, String cliPrefix) {
		return true;
	}

	public List<CliOption> getCliOptions() {
		return null;
	}
}
