// Stand-in for the IDE's balloon builder, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.ui.popup;

public interface BalloonBuilder {
    BalloonBuilder setHideOnClickOutside(boolean hide);

    BalloonBuilder setCloseButtonEnabled(boolean enabled);

    BalloonBuilder setAnimationCycle(int time);

    BalloonBuilder setBlockClicksThroughBalloon(boolean block);

    Balloon createBalloon();
}
