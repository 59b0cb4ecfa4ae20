/*
 * Section-level view panel holding an ordered list of item hosts, each wrapping a child view
 * panel, exposed as the node's children. Callers add and remove hosts; the lookup methods then map
 * hosts to their views, filter by visibility, match an export target by label, or resolve a
 * displayed component back to its section. Subclasses decide how a section is shown.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.nodes.ItemHost;
import com.welneria.framework.gui.nodes.Node2;
import com.welneria.framework.listener.ValueHolder;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.ExportTarget;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.sections.ViewAvailability.ViewLevel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

public abstract class FilterSectionPanel<F extends ActiveViewHolder> extends BaseViewPanel<F> {

	/**
	 * Returned as the same live list by getChildNodes and getSectionItems, so additions and
	 * removals appear there directly; getSections and getVisibleSections build new lists.
	 */
	private List<ItemHost<ViewPanel<F>>> sections = new ArrayList<>();

	public FilterSectionPanel(F owner, DetailColumn<F> detailColumn) {
		super(owner, detailColumn);
	}

	@Override
	protected ViewLevel getViewKind() {
		return ViewLevel.SECTION;
	}

	public abstract void showSection(ViewPanel<F> view);

	@Override
	public Collection<? extends Node2> getChildNodes() {
		return sections;
	}

	@Override
	public boolean hasChildren() {
		// Reports children unconditionally, even while the section list is empty.
		return true;
	}

	@Override
	protected String getCardName() {
		return "section";
	}

	public List<ViewPanel<F>> getSections() {
		return sections.stream()
			.map(ValueHolder::getValue)
			.collect(Collectors.toList());
	}

	public List<? extends ValueHolder<ViewPanel<F>>> getSectionItems() {
		return sections;
	}

	/**
	 * Exact, case-insensitive label match. Each host's label comes from TextProvider when the host
	 * implements it, otherwise from the view name of the BasePanel for its view; hosts with
	 * neither are skipped. For example a target named 'Graph' matches a label 'graph' but not
	 * 'Graphs'. Returns the first match or null.
	 */
	public BasePanel<F> findPanelFor(ExportTarget target) {
		String name = target.getName().toLowerCase();
		for (var item : getSectionItems()) {
			String label;
			if (item instanceof TextProvider textProvider) {
				label = textProvider.getText();
			} else {
				ViewPanel<F> panel = item.getValue();
				BasePanel<F> bp = BasePanel.forView(panel);
				if (bp == null) {
					continue;
				}
				label = bp.getViewName();
			}

			if (label != null && label.toLowerCase().equals(name)) {
				return BasePanel.forView(item.getValue());
			}
		}
		return null;
	}

	public boolean hasPanelFor(ExportTarget target) {
		return findPanelFor(target) != null;
	}

	public Collection<ViewPanel<F>> getVisibleSections() {
		return sections.stream()
			.filter(ValueHolder::isVisible)
			.map(ValueHolder::getValue)
			.collect(Collectors.toList());
	}

	public void addSection(ItemHost<ViewPanel<F>> item) {
		sections.add(item);
	}

	public void removeSection(ItemHost<ViewPanel<F>> item) {
		sections.remove(item);
	}

	/**
	 * Only visible sections are searched and comparison is by identity, so the component must be
	 * the view panel itself or an undock holder wrapping it.
	 */
	protected ViewPanel<F> findSectionFor(Component component) {
		Component c = unwrapComponent(component);
		return sections.stream()
			.filter(ValueHolder::isVisible)
			.filter(item -> item.getValue() == c)
			.map(ValueHolder::getValue)
			.findFirst()
			.orElse(null);
	}

	private Component unwrapComponent(Component component) {
		if (component instanceof ViewPanel.UndockHolder) {
			component = ((ViewPanel.UndockHolder) component).getView();
		}
		return component;
	}

	/**
	 * Default hooks for subclasses: no refresh work, and applyProperties accepts any input.
	 */
	public void refreshSections() {
	}

	public boolean applyProperties(Properties properties, String tab) {
		return true;
	}

	public List<CliOption> getCliOptions() {
		return null;
	}
}
