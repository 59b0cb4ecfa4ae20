/*
 * Describes a group of collection contents, optionally including map keys. The includeKeys flag
 * selects the label prefix and adds an XML attribute, so setIncludeKeys must be called before the
 * label or the XML is produced.
 */
package com.zendeno.frontend.heapwalker.description;

import com.zendeno.frontend.sections.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.sections.heapwalker.views.objects.GroupItem;
import com.zendeno.frontend.sections.heapwalker.views.objects.GroupingStrategy;

import java.util.List;

import org.jdom2.Element;

public class CollectionContents extends ItemGroup {
    /**
     * Defaults to false, since the constructor never sets it.
     */
    private boolean includeKeys;

    public CollectionContents( List<GroupItem> items, HeapWalkerView view, GroupingStrategy groupingStrategy ) {
        super( items, view, groupingStrategy);
    }

    @Override
    protected String getLabelPrefix() {
        // Chooses the "members and keys" message when keys are included and "members" otherwise,
        // then appends a space.
        return ( includeKeys
                ? HeapWalkerMessages.getString( "collection.members.and.keys.of.label" )
                : HeapWalkerMessages.getString( "collection.members.of.label" ) ) + " ";
    }


    public void setIncludeKeys( boolean includeKeys ) {
        this.includeKeys = includeKeys;
    }


    @Override
    public String getTypeName() {
        return "collectionContents";
    }

    @Override
    protected void writeAttributes( Element element ) {
        super.writeAttributes( element );
        // The attribute is written only when the flag is true; when it is false, the attribute is
        // left out rather than written as "false".
        if ( includeKeys ) {
            element.setAttribute( "includeKeys", "true" );
        }
    }
}
