// Stand-in for the IDE's action system, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.actionSystem;

public class Constraints {
    public final Anchor myAnchor;
    public final String myRelativeToActionId;

    public Constraints(Anchor anchor, String relativeToActionId) {
        myAnchor = anchor;
        myRelativeToActionId = relativeToActionId;
    }
}
