/*
 * List of classes or Class objects, built on AbstractClassList. The inherited isClassObjects flag
 * picks every label. The tree type and item name are fixed strings.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.zendeno.core.events.HeapIdentity;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

public class ClassesList extends AbstractClassList
{
    public ClassesList (final HeapIdentity[] identities, final boolean classObjects, final HeapWalkerView heapWalkerView)
    {
        super(identities, classObjects, heapWalkerView);
    }



    @Override
    protected String getMultipleLabel ()
    {
        // With class objects, for example, the title uses "multiple class objects" instead of
        // "multiple classes".
        return isClassObjects() ? FrontendMessages.getMessage("multiple.class.objects.label") :
               FrontendMessages.getMessage("multiple.classes.label");
    }



    @Override
    protected String getSingleLabel ()
    {
        return isClassObjects() ? FrontendMessages.getMessage("class.object.label") :
               FrontendMessages.getMessage("class.label");
    }



    @Override
    public String getTreeType ()
    {
        return "classes";
    }



    @Override
    protected String getItemName ()
    {
        // Fixed item name "class", used whichever label variant is chosen.
        return "class";
    }
}
