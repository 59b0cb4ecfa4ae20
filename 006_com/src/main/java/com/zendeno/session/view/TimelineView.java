package com.zendeno.session.view;

import com.zendeno.chart.options.BackgroundStyle;

import org.jdom2.Element;

/**
 * Settings of a time line view: the background drawn behind the bars.
 */
public class TimelineView extends TimeAxisView {
    private static final String BACKGROUND_STYLE_KEY = "backgroundStyle";

    private BackgroundStyle backgroundStyle = BackgroundStyle.RASTER;

    public TimelineView(String key) {
        super(key);
    }

    public BackgroundStyle getBackgroundStyle() {
        return backgroundStyle;
    }

    public void setBackgroundStyle(BackgroundStyle backgroundStyle) {
        this.backgroundStyle = backgroundStyle;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeEnum(element, BACKGROUND_STYLE_KEY, backgroundStyle);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        backgroundStyle = (BackgroundStyle)readEnum(element, BACKGROUND_STYLE_KEY, backgroundStyle);
    }
}
