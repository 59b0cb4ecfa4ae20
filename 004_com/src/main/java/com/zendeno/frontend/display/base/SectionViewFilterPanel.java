/*
 * Keeps an ordered list of section entries, each holding a DockableView, and exposes it as the
 * panel's items, as a list of views and as the visible views only. Sections are looked up by a
 * case-insensitive title match or by the Swing component shown for them. addSection and
 * removeSection change the same list that getItems and getHolders return.
 */
package com.zendeno.frontend.display.base;

import com.welneria.framework.gui.parts.ComponentPart;
import com.welneria.framework.gui.parts.SectionEntry;
import com.welneria.framework.util.ContentHolder;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.ViewId;
import com.zendeno.frontend.views.ViewCategory;
import com.zendeno.frontend.windows.FrameSession;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

public abstract class SectionViewFilterPanel<F extends FrameSession> extends TitledPanel<F> {
    /**
     * Insertion order is the order in which views are reported. The same entry can be added twice,
     * since nothing checks for duplicates.
     */
    private List<SectionEntry<DockableView<F>>> sections = new ArrayList<>();

    public SectionViewFilterPanel(F session, ViewDescriptor<F> descriptor) {
        super(session, descriptor);
    }

    @Override
    protected ViewCategory.Category getViewType() {
        return ViewCategory.Category.SECTION;
    }

    public abstract void addSectionFilter(DockableView<F> section);

    @Override
    public Collection<? extends ComponentPart> getItems() {
        return sections;
    }

    @Override
    public boolean hasSections() {
        return true;
    }

    @Override
    protected String getLayoutName() {
        return "section";
    }

    public List<DockableView<F>> getViews() {
        // Builds a new list on each call, unlike getHolders, which returns the live list.
        return sections.stream().map(ContentHolder::getContent).collect(Collectors.toList());
    }

    public List<? extends ContentHolder<DockableView<F>>> getHolders() {
        return sections;
    }

    /**
     * Compares names case-insensitively. A holder that is a NamedFilter supplies its own name; any
     * other holder is named by its content's view title and is skipped when that content is not an
     * ExportView. For example, an id named "Hot Spots" matches a holder titled "hot spots". The
     * first match wins, and null means no holder matched.
     */
    public ExportView<F> findSection(ViewId id) {
        String idName = id.getName().toLowerCase();

        for (ContentHolder<DockableView<F>> holder : getHolders()) {
            String name;

            if (holder instanceof NamedFilter) {
                name = ((NamedFilter) holder).getName();
            } else {
                ExportView<F> view = ExportView.asExportView(holder.getContent());
                if (view == null) {
                    continue;
                }
                name = view.getViewTitle();
            }

            if (name != null && name.toLowerCase().equals(idName)) {
                // Converted again here because a NamedFilter holder's content was not checked
                // above.
                return ExportView.asExportView(holder.getContent());
            }
        }
        return null;
    }

    public boolean hasSection(ViewId id) {
        return findSection(id) != null;
    }

    public void onReset() {
    }

    public Collection<DockableView<F>> getVisibleViews() {
        return sections.stream().filter(ContentHolder::isVisible).map(ContentHolder::getContent).collect(Collectors.toList());
    }

    public void addSection(SectionEntry<DockableView<F>> section) {
        sections.add(section);
    }

    /**
     * Removes only the first equal entry; a missing entry leaves the list unchanged.
     */
    public void removeSection(SectionEntry<DockableView<F>> section) {
        sections.remove(section);
    }

    /**
     * Only visible sections are searched, and the comparison is by identity. The component must
     * therefore be the view itself or a detachable container wrapping it.
     */
    protected DockableView<F> findByComponent(Component component) {
        Component unwrapped = unwrap(component);

        return sections.stream()
                       .filter(ContentHolder::isVisible)
                       .filter(a -> a.getContent() == unwrapped)
                       .map(ContentHolder::getContent)
                       .findFirst()
                       .orElse(null);
    }

    private Component unwrap(Component component) {
        if (component instanceof DockableView.DetachableContainer) {
            return ((DockableView.DetachableContainer) component).getView();
        }
        return component;
    }

    public boolean acceptSectionProperty(Properties properties, String name) {
        return true;
    }

    public List<CliOption> getCliOptions() {
        return null;
    }
}
