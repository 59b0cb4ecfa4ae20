/*
 * Links the name addBookmark to AddBookmarkAction, the name that class passes to its base
 * constructor.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class AddBookmarkDescriptor implements ActionFactory {
    @Override
    public String getName() {
        return "addBookmark";
    }
    @Override
    public Class getActionClass() {
        return AddBookmarkAction.class;
    }
}
