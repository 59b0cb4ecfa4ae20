/*
 * Implements ThemeSettings with fixed values. Only the mode comes from the constructor; every
 * other getter returns a constant. Each setter ignores its argument, so `setMode` never replaces
 * the constructed mode.
 */
package com.welneria.framework.gui.laf;

public class DefaultThemeSettings implements ThemeSettings {

    private ThemeMode mode;

    /**
     * The given mode is stored as is, with no null check, and `getMode` returns it unchanged.
     */
    public DefaultThemeSettings(ThemeMode mode) {
        this.mode = mode;
    }

    @Override
    public ThemeMode getMode() {
        return mode;
    }

    @Override
    public void setMode(ThemeMode mode) {
    }

    @Override
    public boolean isUseMacosThemes() {
        return false;
    }

    @Override
    public void setUseMacosThemes(boolean value) {
    }

    @Override
    public ScaleType getScaleType() {
        return ScaleType.DEFAULT_FONT;
    }

    @Override
    public void setScaleType(ScaleType type) {
    }

    @Override
    public int getScalePercent() {
        return 100;
    }

    @Override
    public void setScalePercent(int scalePercentage) {
    }

    @Override
    public String getFontFamily() {
        return "Dialog";
    }

    @Override
    public void setFontFamily(String fontFamily) {
    }

    @Override
    public int getFontSize() {
        return 11;
    }

    @Override
    public void setFontSize(int fontSize) {
    }
}
