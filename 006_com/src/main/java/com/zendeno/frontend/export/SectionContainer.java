/*
 * Card panel that registers section views both in an ordered list and in a map from each panel to
 * itself, and finds sections by component or by export name. registerSection and unregisterSection
 * change both collections together, which keeps them in step. getChildren, getSections and
 * getSectionList all return that same internal list, not a copy.
 */
package com.zendeno.frontend.export;

import com.zendeno.frontend.window.BaseFrame;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class SectionContainer extends SplitCardPanel {
    private Map sectionMap = new HashMap();
    private List sectionList = new ArrayList();

    public SectionContainer(BaseFrame baseFrame, IconResources changeEvent2) {
        super(baseFrame, changeEvent2);
    }

    @Override
    protected String getSectionKey() {
        return "section";
    }

    public abstract void addSectionItem(BaseViewPanel baseViewPanel);

    @Override
    public Collection getChildren() {
        return sectionList;
    }

    @Override
    protected String getCardPanelName() {
        return "section";
    }

    public List getSections(boolean extra) {
        return sectionList;
    }

    /**
     * Lowercases both names and returns the first section whose export view's default file name
     * matches, so a target named "Threads" finds a default of "threads". Sections with no export
     * view or a null default name are skipped, and null means no match. extra is only passed on to
     * getSections, which ignores it here.
     */
    public ExportView findSection(com.zendeno.frontend.ExportRequest target, boolean extra) {
        String targetKey = target.getName().toLowerCase();
        for (Object obj : getSections(extra)) {
            BaseViewPanel sectionPanel = (BaseViewPanel) obj;
            ExportView fileChooser = ExportView.exportViewOf(sectionPanel);
            if (fileChooser == null) {
                continue;
            }
            String defaultName = fileChooser.getDefaultFileName();
            if (defaultName != null && defaultName.toLowerCase().equals(targetKey)) {
                return fileChooser;
            }
        }
        return null;
    }

    public boolean hasSection(com.zendeno.frontend.ExportRequest target) {
        return findSection(target, false) != null;
    }

    public List getSectionList() {
        return sectionList;
    }

    public void registerSection(BaseViewPanel baseViewPanel) {
        sectionList.add(baseViewPanel);
        sectionMap.put(baseViewPanel, baseViewPanel);
    }

    public void unregisterSection(BaseViewPanel baseViewPanel) {
        sectionList.remove(baseViewPanel);
        sectionMap.remove(baseViewPanel);
    }

    protected BaseViewPanel findSectionFor(Component component) {
        // A TabWrapper is unwrapped to its view first, so a section is found whether it is passed
        // in directly or as its tab. An unregistered component gives null.
        if (component instanceof TabWrapper) {
            BaseViewPanel wrapped = ((TabWrapper) component).getView();
            return (BaseViewPanel) sectionMap.get(wrapped);
        } else {
            return (BaseViewPanel) sectionMap.get(component);
        }
    }

    public void onSectionsChanged() {

    }

    public boolean loadSectionState(Properties properties, String str) {
        return true;
    }

    public List getExtraSections() {
        // Returns null here rather than an empty list, so callers must check for null.
        return null;
    }
}
