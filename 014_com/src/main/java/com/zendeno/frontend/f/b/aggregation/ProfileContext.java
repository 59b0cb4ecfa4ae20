/*
 * Puts the data of one loaded snapshot behind the ProfileSource interface by delegation. Class
 * lookups and the class and array trees come from the ClassRegistry, object and reference lookups
 * come from the HeapObjectTable, and name search and resolution come from the SymbolResolver.
 * getSummary hands back the FilterLevel unchanged. The constructor stores the four references
 * without checks, so a null one surfaces as a NullPointerException only when a method that
 * delegates to it is called.
 */
package com.zendeno.frontend.f.b.aggregation;

import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.FilterLevel;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.calltree.ReferenceInfo;
import com.zendeno.core.resolution.NameResolutionContext;
import com.zendeno.core.snapshot.ClassRegistry;
import com.zendeno.core.snapshot.HeapObjectTable;
import com.zendeno.core.snapshot.ProfileSource;
import com.zendeno.core.snapshot.SymbolResolver;
import com.zendeno.core.snapshot.tree.ProfilingTreeNode;
import com.zendeno.core.util.lookup.ClassLookup;

import java.util.List;

public class ProfileContext implements ProfileSource {

    /**
     * Serves every class-based lookup as well as the class and array trees.
     */
    private ClassRegistry profile;
    /**
     * Serves object, active-object and reference lookups; ViewContext also reads it to map node
     * ids to method info.
     */
    private HeapObjectTable tree;
    /**
     * Answers findAll and resolveName.
     */
    private SymbolResolver summary;
    /**
     * Returned as is by getSummary.
     */
    private FilterLevel settings;

    public ProfileContext(ClassRegistry profile, HeapObjectTable tree, SymbolResolver summary, FilterLevel settings) {
        this.profile = profile;
        this.tree = tree;
        this.summary = summary;
        this.settings = settings;
    }

    public ClassRegistry getProfile() {
        return profile;
    }

    public HeapObjectTable getTree() {
        return tree;
    }

    @Override
    public ClassLookup<ClassData> getClasses() {
        return profile.getClasses();
    }

    @Override
    public ProfilingTreeNode getClassTree() {
        return profile.getClassTree();
    }

    @Override
    public ProfilingTreeNode getArrayTree() {
        return profile.getArrayTree();
    }

    @Override
    public ClassLookup<ClassData> getClassesByName() {
        return profile.getClassesByName();
    }

    @Override
    public ClassLookup<ClassData> getClassesByLoader() {
        return profile.getClassesByLoader();
    }

    @Override
    public ClassLookup<MethodInfo2> getActiveObjects() {
        return tree.getActiveObjects();
    }

    @Override
    public ClassLookup<MethodInfo2> getObjects() {
        return tree.getObjects();
    }

    @Override
    public ClassLookup<ReferenceInfo> getReferences() {
        return tree.getReferences();
    }

    @Override
    public List<Object> findAll(String name) {
        return summary.findAll(name);
    }

    @Override
    public String resolveName(String resolveName, NameResolutionContext context) {
        return summary.resolveName(resolveName, context);
    }

    @Override
    public FilterLevel getSummary() {
        return settings;
    }

}
