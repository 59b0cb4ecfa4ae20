/*
 * Abstracts where window geometry and the maximized flag are kept. Each getter takes the value to
 * use when the store has none, and flush commits whatever the store buffers.
 */
package com.welneria.framework.gui;

interface WindowState {
    int getX(int defaultX);

    void setX(int x);

    int getY(int defaultY);

    void setY(int y);

    int getWidth(int defaultWidth);

    void setWidth(int width);

    int getHeight(int defaultHeight);

    void setHeight(int height);

    int getOffsetX(int defaultOffset);

    void setOffsetX(int offsetX);

    int getOffsetY(int defaultOffset);

    void setOffsetY(int offsetY);

    boolean isMaximized(boolean defaultValue);

    void setMaximized(boolean maximized);

    void flush();
}
