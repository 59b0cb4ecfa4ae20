package app.layout3;

/**
 * Canvas2: gives access to its element and mode model and accepts
 * holders of an element.
 */
public interface Canvas2
{
    public Element2 getElement();
    /**
     * Listeners are ModeHolder instances that accept an Element2.
     */
    public void addListener(ModeHolder holder);
    public ModeManager getModel();
}
