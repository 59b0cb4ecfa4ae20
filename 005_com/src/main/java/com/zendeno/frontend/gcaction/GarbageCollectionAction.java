/*
 * Attaches the garbage collection list view to a probe action. The constructor passes the model
 * and type name to ProbeAction, then sets a localized title and an icon. createView builds a new
 * GcView on whatever tab container it is given.
 */
package com.zendeno.frontend.gcaction;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProfileObserver;
import com.zendeno.frontend.view.probes.action.ProbeAction;
import com.zendeno.frontend.gcview.GcView;

import javax.swing.Icon;

public class GarbageCollectionAction extends ProbeAction
{
    /**
     * Loaded once when the class initializes and shared by every instance.
     */
    private static final Icon icon = DialogUtil.loadIcon("garbage_collection_16.png");
    public static final String TYPE_NAME = "GarbageCollection";

    public GarbageCollectionAction(ProbeModel model)
    {
        super(model, TYPE_NAME);
        setTitle(ProbeMessages.getString("garbage.collections.view.action"));
        putValue(SMALL_ICON, icon);
    }

    @Override
    public ProfileObserver createView(GcTabContainer fixture)
    {
        return new GcView(fixture);
    }
}
