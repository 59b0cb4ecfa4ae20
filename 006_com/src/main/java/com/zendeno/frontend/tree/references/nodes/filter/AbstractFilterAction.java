/*
 * Base action that filters objects along the selected reference path. actionPerformed first turns
 * the first selected tree path into a FilterContext, then asks the subclass for an
 * EvaluationRequest through computeResult. If a request comes back, it collects the
 * SettingsProvider nodes on that path and hands request, context and settings to the session as a
 * FilterSelectionReport. setView supplies the ReferenceQuery that subclasses read through getView.
 */
package com.zendeno.frontend.tree.references.nodes.filter;

import com.zendeno.core.comm.c.request.EvaluationRequest;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.NamedReferenceClass;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.frontend.tree.SettingsProvider;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.i.c.details.FilterSelectionReport;
import com.zendeno.frontend.heapwalker.inspections.actions.ActionBase;
import com.zendeno.frontend.heapwalker.references.ReferenceQuery;
import com.zendeno.frontend.filters2.FilterContext;
import com.zendeno.frontend.heapwalker.references3.FieldNode;
import com.zendeno.frontend.heapwalker.references3.OutgoingReferencesView;
import com.zendeno.frontend.heapwalker.references3.ReferenceNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public abstract class AbstractFilterAction extends ActionBase
{
    /**
     * Set only through setView and null until then; subclasses that read getView depend on it
     * having been set.
     */
    private ReferenceQuery view;
    private OutgoingReferencesView owner;

    protected AbstractFilterAction(OutgoingReferencesView owner)
    {
        super(owner.getReferenceView());
        this.owner = owner;
    }
    
    public void setView(ReferenceQuery view)
    {
        this.view = view;
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        FilterContext filterContext = buildFilter();
        EvaluationRequest request = computeResult(filterContext);
        // A null request means the subclass produced nothing to apply, such as a canceled dialog,
        // and then nothing is shown.
        if(request != null)
        {
            // collect all the selected nodes that led to the current node to collect the selected attributes
            TreePath selected = getSelectedPath();
            int selectedPathCount = selected.getPathCount();
            
            List selectedSettings;
            // Index 0 is the tree root and is skipped: for a path root, A, B the count is 3, so
            // components 1 and 2 are checked. With only the root selected, the list is null rather
            // than empty.
            if (selectedPathCount > 1)
            {
                selectedSettings = new ArrayList();
                for (int i = 1; i < selectedPathCount; i++)
                {
                    Object selectedComponent = selected.getPathComponent(i);
                    if(selectedComponent instanceof SettingsProvider)
                    {
                        selectedSettings.add((SettingsProvider) selectedComponent);
                    }
                }
            }
            else
            {
                selectedSettings = null;
            }
            
            getSession().showSelectionFromSet(request, createTask(request, filterContext, selectedSettings));
        }
    }

    /**
     * Subclasses may override this to build a different report; the default uses the four-argument
     * constructor, which passes no script text.
     */
    protected FilterSelectionReport createTask(EvaluationRequest request, FilterContext filterContext, List selectedSettings)
    {
        return new FilterSelectionReport(getSession(), filterContext, selectedSettings, request);
    }

    protected abstract EvaluationRequest computeResult(FilterContext filterContext);

    protected OutgoingReferencesView getReferencesView()
    {
        return owner;
    }


    public ReferenceQuery getView()
    {
        return view;
    }
    
    protected int getLimit(HeapWalkerView heapWalkerView)
    {
        // The limit is the total object count of the heap walker's current object set.
        return heapWalkerView.getCurrentObjectSet().getTotalObjectCount();
    }
    

    /**
     * Adds one NamedReferenceClass for each usable ReferenceNode or FieldNode on the selected path
     * below the root, in path order, and pairs the list with the path's last node. ReferenceNodes
     * without a reference entry or entry context add nothing, so the filter path can be shorter
     * than the tree path.
     */
    private FilterContext buildFilter()
    {
        TreePath selected = getSelectedPath();
        int selectedPathCount = selected.getPathCount();
        
        List filterPath = new ArrayList();
        for(int i = 1; i < selectedPathCount; i++ )
        {
            Object pathComponent = selected.getPathComponent(i);
            if(pathComponent instanceof ReferenceNode)
            {
                ReferenceNode node = (ReferenceNode) pathComponent;
                ReferenceEntry referenceEntry = node.getReference();
                if (referenceEntry != null && referenceEntry.getContext() != null)
                {
                    HeapClassData classData = referenceEntry.getContext().getClassInfo();
                    if(classData != null)
                    {
                        // Field references look up their index in the class's instance or static
                        // field list to record the defining class id and the field name. If that
                        // list is null, the entry uses this class's id and an empty name. Other
                        // kinds record only the kind and the class id.
                        switch(referenceEntry.getType())
                        {
                            case INSTANCE_FIELD:
                            {
                                ArrayList instanceFields = classData.getAllInstanceFields();
                                if(instanceFields == null)
                                {
                                    filterPath.add(new NamedReferenceClass(referenceEntry.getType(), classData.getClassId(), ""));
                                }
                                else
                                {
                                    // The entry's index must lie inside the field list, or get
                                    // throws IndexOutOfBoundsException.
                                    HeapFieldDescriptor instanceField = (HeapFieldDescriptor) instanceFields.get(referenceEntry.getIndex());
                                    filterPath.add(new NamedReferenceClass(referenceEntry.getType(), instanceField.getDefiningClass().getClassId(), instanceField.getName()));
                                }
                                break;
                            }
                            case STATIC_FIELD:
                            {
                                ArrayList staticFields = classData.getStaticFields();
                                if(staticFields == null)
                                {
                                    filterPath.add(new NamedReferenceClass(referenceEntry.getType(), classData.getClassId(), ""));
                                }
                                else
                                {
                                    HeapFieldDescriptor staticField = (HeapFieldDescriptor) staticFields.get(referenceEntry.getIndex());
                                    filterPath.add(new NamedReferenceClass(referenceEntry.getType(), staticField.getDefiningClass().getClassId(), staticField.getName()));
                                }
                                break;
                            }
                            default:
                            {
                                filterPath.add(new NamedReferenceClass(referenceEntry.getType(), classData.getClassId()));
                                break;
                            }
                        }
                    }
                    else
                    {
                        // Without class data, only the reference kind is recorded.
                        filterPath.add(new NamedReferenceClass(referenceEntry.getType()));
                    }
                }
            }
            else if(pathComponent instanceof FieldNode)
            {
                FieldNode fieldNode = (FieldNode) pathComponent;
                // A field whose owner is a concrete class item is recorded as a static field, any
                // other owner as an instance field. The defining class id and the name come from
                // the node's field descriptor.
                filterPath.add( new NamedReferenceClass( fieldNode.getOwner().getKind() == HeapItemType.CONCRETE_CLASS ? ReferenceKind.STATIC_FIELD : ReferenceKind.INSTANCE_FIELD, fieldNode.getReference().getDefiningClass().getClassId(), fieldNode.getReference().getName()) );
            }
        }
        // The last path component must be a DefaultMutableTreeNode, or this cast throws.
        return new FilterContext(filterPath, (DefaultMutableTreeNode) selected.getLastPathComponent(), getSession());
    }


    private TreePath getSelectedPath()
    {
        // Takes the first selected path; an empty selection array makes this throw
        // ArrayIndexOutOfBoundsException, so the action needs at least one selected node.
        return getReferencesView().getSelectedPaths()[0];
    }
}
