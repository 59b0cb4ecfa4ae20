package app.layout3;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Navigation panel laid over a Canvas with four scroll arrows, a fit button, zoom in and out
 * buttons and a logarithmic zoom slider. Each visibility or layout change rebuilds all child
 * components, so components and listeners are recreated rather than updated in place.
 */
public class pj extends JPanel {
    // layout modes
    public static final byte LAYOUT_BOTTOM = 0;
    /**
     * Layout modes pick GridBagLayout cells in rebuildLayout; a value outside 0..3 leaves every
     * mode test false, so cells fall back to the non-right, non-top positions.
     */
    public static final byte LAYOUT_LEFT = 1;
    public static final byte LAYOUT_TOP = 2;
    public static final byte LAYOUT_RIGHT = 3;

    // client property keys for the delays of the Timer in the RepeatClickListener
    public static final String SCROLL_DELAY_KEY = "NavigationComponent.ScrollTimerDelay";
    /**
     * The client properties read under these keys must be Numbers; they are read on each mouse
     * press, so changing them takes effect on the next press.
     */
    public static final String SCROLL_INITIAL_DELAY_KEY = "NavigationComponent.ScrollTimerInitialDelay";
    public static final String ZOOM_DELAY_KEY = "NavigationComponent.ZoomTimerDelay";
    public static final String ZOOM_INITIAL_DELAY_KEY = "NavigationComponent.ZoomTimerInitialDelay";

    // direction constants
    protected static final byte DIRECTION_UP = 1;
    protected static final byte DIRECTION_DOWN = 2;
    protected static final byte DIRECTION_RIGHT = 4;
    protected static final byte DIRECTION_LEFT = 8;

    // the view used for communication
    protected final Canvas view;
    // values to store the visibility of the navigation parts
    private boolean arrowsVisible = true;
    private boolean zoomButtonsVisible = true;
    private boolean sliderVisible = true;
    private boolean labelsVisible = false;
    private boolean fitButtonVisible = true;
    // the speed of scrolling e.g. number of pixels to scroll in one step
    // the higher the value is scrolling will be faster
    private double scrollSpeed = 10.0;
    // indicates whether the scroll offset is to be changed absolute or 
    // relative depending on the zoom level of the graph
    private boolean relativeScroll = true;

    // the layout mode to use
    private byte layoutMode = LAYOUT_BOTTOM;
    // set while the slider and the zoom of the view are synchronized
    private boolean updating = false;
	/**
	 * minZoom and maxZoom must stay positive, because their base-10 logarithm sets the slider
	 * range; at zero or below the slider bounds come from a NaN or infinite log.
	 */
	private double maxZoom = 15;
    private double minZoom = 0.1;
    // the factor to change the zoom level per action, must be greater than 1
	private double zoomFactor = 1.1;
    // the constant used for scaling the zoom to the slider (using log_10)
    // Since the slider can only handle integer values, we are mapping the
    // logarithmic zoom values to integer by multiplying them a scaling
    // constant (e.g. 100)
    private final int sliderScale = 100;
    // the slider used for setting the zoom
    private JSlider zoomSlider;

    /**
     * Cached result of loadClass("b.j.pj"), filled on the first findResource call and shared by
     * all instances.
     */
    static Class componentClass;

    /**
     * Creats a new instance of the navigation component
     */
    public pj(Canvas v) {
        // The background is made fully transparent and the panel non-opaque, so paintComponent's
        // fill draws nothing visible by default; a caller can set a translucent background to tint
        // the panel.
        super();
        view = v;
        // always show default cursor
        this.setCursor(Cursor.getDefaultCursor());
        this.setLayout(new GridBagLayout());
this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        this.setOpaque(false);
		
        Color c = this.getBackground();
        // Keeps the RGB of the inherited background and only sets alpha to 0.
        this.setBackground(new Color(c.getRed(),c.getGreen(),c.getBlue(),0));
        rebuildLayout();
    }
    
    /**
     * Fills the whole panel with the background colour, which may carry alpha, after the normal
     * painting.
     */
    protected void paintComponent(Graphics g) {
    	super.paintComponent(g);
        if(getBackground() != null) {
        	g.setColor(getBackground());
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
    } 
             
    // remove all components and re-add them with the new layout
    // This will be called in each case where the layout has changed
    // This is done, because the position of the ZoomButtons also change
    // depending on the layoutMode
    protected void rebuildLayout() {
        // Everything is removed first because component cells differ per layout mode. Each call
        // makes new buttons and a new slider, and the new slider registers one more "Zoom"
        // listener on the view.
        removeAll();
        byte mode = getLayoutMode();
        // the used constraints object
        GridBagConstraints gbc = new GridBagConstraints();
        // Grid cells with the arrows on: default modes use columns 0..2 and rows 0..2, for example
        // up at (1,0); LAYOUT_RIGHT shifts columns to 4..6 and LAYOUT_TOP shifts rows to 4..6.
        if ( arrowsVisible ) {
            // add four navigation arrows
            // The slider and the ZoomButtons are positioned around the 
            // scrollButtons. It is assumed that the scrollButtons have the 
            // maximum height and width of the navigation component.
            // depending on the layout the are positioned at different 
            // positions in the GridBagLayout
            // add the scroll-button for direction up
            gbc.gridx = (mode == LAYOUT_RIGHT) ? 5 : 1;
            gbc.gridy = (mode == LAYOUT_TOP) ? 4 : 0;
            add(createScrollButton(DIRECTION_UP), gbc);
            // add the scroll-button for direction right
            gbc.gridx = (mode == LAYOUT_RIGHT) ? 6 : 2;
            gbc.gridy = (mode == LAYOUT_TOP) ? 5 : 1;
            add(createScrollButton(DIRECTION_RIGHT), gbc);
            // add the scroll-button for direction down
            gbc.gridx = (mode == LAYOUT_RIGHT) ? 5 : 1;
            gbc.gridy = (mode == LAYOUT_TOP) ? 6 : 2;
            add(createScrollButton(DIRECTION_DOWN), gbc);
            // add the scroll-button for direction left
            gbc.gridx = (mode == LAYOUT_RIGHT) ? 4 : 0;
            gbc.gridy = (mode == LAYOUT_TOP) ? 5 : 1;
            add(createScrollButton(DIRECTION_LEFT), gbc);
            // add the fit-button
            if ( fitButtonVisible ) {
                // The fit button takes the centre cell of the arrow cross, the same cell as the
                // crossing point of the arrows.
                gbc.gridx = (mode == LAYOUT_RIGHT) ? 5 : 1;
                gbc.gridy = (mode == LAYOUT_TOP) ? 5 : 1;
                add(createFitButton(), gbc);
            }
        }

        if ( zoomButtonsVisible ) {
            // add the zoom buttons
            // the position of this panels depend on the layout mode
            // it's just positioned at the corner depending on the layout
            gbc.gridx = ((mode == LAYOUT_RIGHT) || (mode == LAYOUT_LEFT)) ? 3 : 1;
            // Empty filler panel at (3,y) or (1,3/4) keeps the gap between the arrow block and the
            // zoom controls, so the grid does not collapse when cells are unused.
            gbc.gridy = ((mode == LAYOUT_TOP) || (mode == LAYOUT_BOTTOM)) ? 3 : 4;
            // Since we are not going to use the positions of the NavigationArrows,
            // we have to add an JPanel at this position in the GridBagLayout
            JPanel spaceRemover = new JPanel();
            spaceRemover.setOpaque(false);
            spaceRemover.setBackground(null);
            add(spaceRemover, gbc);

            // now add the ZoomButton for Zoom in
            gbc.gridx = (mode == LAYOUT_RIGHT) ? 2 :
                        (mode == LAYOUT_LEFT) ? 6 : 1;
            gbc.gridy = (mode == LAYOUT_BOTTOM) ? 4 :
                        (mode == LAYOUT_TOP) ? 0 : 1;
            add(createZoomButton(true), gbc);
            // and add the ZoomButton for zoom out
            gbc.gridx = (mode == LAYOUT_RIGHT) ? 0 :
                        (mode == LAYOUT_LEFT) ? 4 : 1;
            gbc.gridy = (mode == LAYOUT_BOTTOM) ? 6 :
                        (mode == LAYOUT_TOP) ? 2 : 1;
            add(createZoomButton(false), gbc);
        }

        if ( sliderVisible ) {
            // add the zoom slider
            // The outer dimension of the GridBagLayout must be set to 
            // 3*<layout-direction> if there are no arrows used
            gbc.gridx = (mode == LAYOUT_RIGHT) ? 1 :
                        (mode == LAYOUT_LEFT) ? 5 : 1;
            gbc.gridy = (mode == LAYOUT_BOTTOM) ? 5 : 1;

            // The weight-values must be set to 1.0, if we have a south or
            // north layout (and vice-versa)
            gbc.weighty = ((mode == LAYOUT_BOTTOM) || (mode == LAYOUT_TOP)) ? 1.0 : 0.0;
            gbc.weightx = ((mode == LAYOUT_LEFT) || (mode == LAYOUT_RIGHT)) ? 1.0 : 0.0;
            
            // IMPORTANT!!! it is not possible to use more than 1 normal 
            // component in one direction. to solve this, the gridwidth
            // or gridheight is set to 3, if labels are visible, because
            // the label has to be centered.
            gbc.gridwidth = ((mode == LAYOUT_LEFT) || (mode == LAYOUT_RIGHT)) ?
                            1 : labelsVisible ? 3 : 1;
            gbc.gridheight = ((mode == LAYOUT_BOTTOM) || (mode == LAYOUT_TOP)) ?
                             1 : labelsVisible ? 3 : 1;
            
            gbc.fill = GridBagConstraints.BOTH;

            // Create the slider and add it to the navigation component
            zoomSlider = createZoomSlider(mode);
            add(zoomSlider, gbc);
        }
    }
    /**
     * ------------------
     * Methods for creating the ScrollButtons
     * ------------------
     */


    /**
     * Creats a scroll-button for specified direction
     */
    protected JButton createScrollButton(byte direction) {
        Action action = createScrollAction(direction);
        JButton button = new JButton(action);
        // The button both fires its action through the normal click and runs the listener's repeat
        // timer while pressed; mouseClicked in the listener fires the action once more.
        button.addMouseListener(new RepeatClickListener(this, action, SCROLL_DELAY_KEY, SCROLL_INITIAL_DELAY_KEY));
        button.setContentAreaFilled(false);
        button.setMargin(new Insets(0,0,0,0));
        return button;
    }

    /**
     * Creats the appropriate Action of specified direction for a scroll-button
     */
    protected Action createScrollAction(byte direction) {
        ScrollAction action = new ScrollAction(this, direction, createScrollIcon(direction));            
        return action;
    }

    /**
     * Creates the appropritae icon of specified direction for a scroll-button
     */
    protected Icon createScrollIcon(byte direction) {
        // A missing image resource falls back to a painted arrow icon, so the buttons never lack
        // an icon.
        String loc = "";
        URL url;
        switch ( direction ) {
            case DIRECTION_RIGHT:
                // With DiagramNode.debugFlag set, every direction uses the left arrow image.
                loc = DiagramNode.debugFlag ? "resource/nav_left.png" :"resource/nav_right.png";
                break;
            case DIRECTION_DOWN:
                loc = DiagramNode.debugFlag ? "resource/nav_left.png" : "resource/nav_down.png";
                break;
            case DIRECTION_LEFT:
                loc = "resource/nav_left.png";
                break;
            default:
                loc = DiagramNode.debugFlag ? "resource/nav_left.png" : "resource/nav_up.png";
                break;
        }
        url = findResource(loc);
        if ( url != null ) {
            return new ImageIcon(url);
        } else {
            return new DirectionArrowIcon(this, direction);
        }
    }


    /**
     * Methods for creating the fit-zoom-button
     */

    /**
     * Creates the Fit-Zoom Button
     */
    protected JButton createFitButton() {
        Action action = createFitAction();
        JButton button = new JButton(action);
        button.setContentAreaFilled(false);
        button.setMargin(new Insets(0,0,0,0));
        return button;
    }

    /**
     * Creates the appropriate Action for a FitButton.
     */
    protected Action createFitAction() {
        return new SliderZoomSyncListenerFit(this, createFitIcon());
    }

    /**
     * Create the icon for a fit button by loading a PNG file, using
     * a FitIcon if no file is found
     */
    protected Icon createFitIcon() {
        URL url = findResource("resource/nav_fit.png");
        if ( url != null ) {
            return new ImageIcon(url);
        }else {
            return new FitIcon(this);
        }
    }


    /**
     * -------------------
     * Methods for creating the ZoomButtons
     * -------------------
     */

    /**
     * Creates a ZoomButton with the icon '+' or '-' depending on the value of
     * zoom in. If zoom in is true then a Button with the icon '+' will be build
     * and if zoom in is false then a Button with the icon '-' will be build.
     */
    protected JButton createZoomButton(boolean zoomIn) {
        Action zoomAction = createZoomAction(zoomIn);
        JButton zoomButton = new JButton(zoomAction);
        // Zoom buttons use the zoom delay keys, separate from the scroll delay keys, so the two
        // repeat rates can be tuned independently.
        zoomButton.addMouseListener(new RepeatClickListener(this, zoomAction, ZOOM_DELAY_KEY, ZOOM_INITIAL_DELAY_KEY));
        zoomButton.setContentAreaFilled(false);
        zoomButton.setMargin(new Insets(0,0,0,0));
        return zoomButton;
    }

    /**
     * Creats the appropriate Action for a ZoomButton. The Action knows and uses
     * the current zoomFactor and can turn either to a zoom in or a
     * zoom out button, depending on the parameter zoomIn. If it is true, then
     * the ZoomButton will zoom in, if it is false, then the ZoomButton will
     * zoom out.
     * If zoomFactor is lower then 1, then will be a zoom out, if it is bigger
     * then 1, then then it will be a zoom in, otherwise the operation is not
     * defined. (use the setZoomFactor()-Method for preventing this case)
     */
    protected Action createZoomAction(boolean zoomIn) {
        // The factor is read when the button is built; setZoomFactor rebuilds the layout so new
        // buttons pick up the value.
        double realZoomFactor = getZoomFactor();
        // if it is a zoom out, then we have to use the inverse of the
        // real zoom factor
        if (!zoomIn) {
            // Zoom out uses the reciprocal, for example 1/1.1 ≈ 0.909, so one step in and one step
            // out return to the same zoom.
            realZoomFactor = 1 / realZoomFactor;
        }
        return new ZoomAction(this, realZoomFactor, createZoomIcon(zoomIn));
    }

    /**
     * Creates the appropriate ImageIcon for the ZoomButton. Depending on
     * whether the button has to be a zoom in button or a zoom out button,
     * either a plus or a minus icon will be loaded. If the icon can not be
     * loaded for any reason, then a ZoomIcon will be drawn via Java2D. This
     * means that the created image will contain a plus, if the button shall
     * be a zoom in button and will contain a minus, when the button is to be
     * a zoom out button
     * @see ZoomIcon
     */
    protected Icon createZoomIcon(boolean zoomIn) {
        String loc = "";
        URL url;
        if ( zoomIn ) {
            loc = DiagramNode.debugFlag ? "resource/nav_minus.png" : "resource/nav_plus.png";
        } else {
            loc = "resource/nav_minus.png";
        }
        url = findResource(loc);
        if ( url != null ) {
            return new ImageIcon(url);
        } else {
            return new ZoomIcon(this, zoomIn);
        }
    }


    /**
     * ------------------
     *  Methods for creating the slider
     * -------------------
     */
    protected JSlider createZoomSlider(byte direction) {
        // Create the slider for controlling and showing the current Zoom level.
        double minZoom = getMinZoom();
        double maxZoom = getMaxZoom();
		
		// Calculate position of the thumb on slider via zoom value
        int minSliderValue = (int) Math.floor(Math.log(minZoom) / Math.log(10) * sliderScale);
        int maxSliderValue = (int) Math.ceil(Math.log(maxZoom) / Math.log(10) * sliderScale);
        // The start value 1 means zoom 10^(0.01) ≈ 1.02 rather than exactly 1.0. It is raised to
        // the minimum only when that minimum is above 1.
        int sliderStartValue = minSliderValue <= 1 ? 1 : minSliderValue;

        // now create the slider
        JSlider sl =  new JSlider(JSlider.VERTICAL, minSliderValue, maxSliderValue, sliderStartValue);
        sl.setOpaque(false);
        sl.setBackground(null);
        
        // Major ticks every 1000 units (zoom ×10^10) and minor ticks every 100 units (zoom ×10),
        // so with the default range only the minor ticks show.
        sl.setMajorTickSpacing(sliderScale*10);
        sl.setMinorTickSpacing(sliderScale);
        sl.setSnapToTicks(false);
        sl.setOpaque(false);
        sl.setPaintTicks(labelsVisible);
        sl.setPaintLabels(labelsVisible);
        
        if (labelsVisible) {
            Hashtable labels = new Hashtable();
            
            // Slider value 0 corresponds to zoom 1.0. This label is added even if 0 lies outside
            // the slider range.
            labels.put(new Integer(0), new JLabel("1.0"));
            labels.put(new Integer(minSliderValue), new JLabel(String.valueOf(minZoom)));
            labels.put(new Integer(maxSliderValue), new JLabel(String.valueOf(maxZoom)));
            sl.setLabelTable(labels);
        }
        if(direction == LAYOUT_LEFT || direction == LAYOUT_RIGHT){
            sl.setOrientation(JSlider.HORIZONTAL);
            // A horizontal slider gets a length of sliderScale (100 px), and a vertical slider
            // gets a height of 100 px.
            sl.setPreferredSize(new Dimension(sliderScale, (int) sl.getPreferredSize().getHeight()));
            if (DiagramNode.debugFlag) {
                sl.setPreferredSize(new Dimension((int) sl.getPreferredSize().getWidth(),sliderScale));
            }
        } else {
            sl.setPreferredSize(new Dimension((int) sl.getPreferredSize().getWidth(),sliderScale));
        }
        // The change listener is added after setup, so values set while building the slider do not
        // push a zoom to the view.
        sl.addChangeListener(new SliderChangeListener(this));

        SliderZoomSyncListener sliderSync = new SliderZoomSyncListener(this, sl);
        // The slider follows the view's "Zoom" property. The listener is never removed, so rebuilt
        // sliders leave their old listeners attached to the view.
        view.getView().addPropertyChangeListener("Zoom",sliderSync);
        
        return sl;
    }

    /**
     * Find an image resource for the specified path. If the resource can't
     * be resolved relative to this class, the class loader is asked for it
     * below y/view/ and then below the package of this class (or directly,
     * if there is no package)
     * @param path the location of the resource to be loaded
     */
    private URL findResource(String path) {
        // Resources are looked up relative to the class loaded by name, not relative to this
        // class.
        Class cl = (componentClass != null ? 
                    componentClass :
                    (componentClass = loadClass("b.j.pj")));
        ClassLoader clazzLoader;
        String packageName;
        Package p;

        // Lookup order: relative to the class, then "y/view/" in its class loader, then the
        // class's package path in the class loader, or the path unchanged if the class has no
        // package. The result is null if all of these miss.
        URL res = cl.getResource(path);
        if ( res == null ) {
            clazzLoader = cl.getClassLoader();
            // checking for sources
            res = clazzLoader.getResource("y/view/"+path);
            if ( res == null ) {

                p = cl.getPackage();
                packageName = p == null ? "" : p.getName();

                if (packageName.length() == 0) {
                    return clazzLoader.getResource(path);
                } else {
                    return clazzLoader.getResource(packageName.replace('.', '/') 
                                                   + "/" + path);
                }                
            } else {
                return res;
            }
        } else {
            return res;
        }
    }

    /**
     * ------------------
     * Getter- and Setter-Methods
     */

    /**
     * Returns whether the navigation arrows are visible
     * default : true
     *
     * @return  true if visible; false else
     */
    public boolean getArrowsVisible() {
        return arrowsVisible;
    }

    /**
     * Sets whether the navigation arrows are visible.
     *
     * @param   arrowsVisible   set to true to make visible
     *                          set to false to hide them
     */
    public void setArrowsVisible(boolean arrowsVisible) {
        if ( this.arrowsVisible != arrowsVisible ) {
            this.arrowsVisible = arrowsVisible;
            this.rebuildLayout();
        }
    }

    /**
     * Returns whether the fit-zoom-button is visible
     * default : true
     *
     * @return  true, if visible; false else
     */
    public boolean getFitButtonVisible() {
        return fitButtonVisible;
    }

    /**
     * Sets whether the fit-zoom-button is visible.
     *
     * @param   visible     set to true to make visible
     *                      set to false to hide it
     */
    public void setFitButtonVisible(boolean visible) {
        if ( this.fitButtonVisible != visible) {
            this.fitButtonVisible = visible;
            this.rebuildLayout();
        }
    }

    /**
     * Returns whether the zoom-buttons are visible
     * default : true
     *
     * @return true, if visible; false else
     */
    public boolean getZoomButtonsVisible() {
        return zoomButtonsVisible;
    }

    /**
     * Sets whether the zoom-buttons are visible.
     *
     * @param   visible     set to true to make visible
     *                      set to false to hide them
     */
    public void setZoomButtonsVisible( boolean visible ) {
        if ( this.zoomButtonsVisible != visible ) {
            this.zoomButtonsVisible = visible;
            this.rebuildLayout();
        }
    }

    /**
     * Returns whether the zoom-slider is visible
     * default : true
     *
     * @return true, if visible; false else
     */
    public boolean getSliderVisible() {
        return sliderVisible;
    }

    /**
     * Sets whether the zoom-slider is visible.
     *
     * @param   visible     set to true to make visible
     *                      set to false to hide it
     */
    public void setSliderVisible(boolean visible) {
        if ( this.sliderVisible != visible ) {
            this.sliderVisible = visible;
            this.rebuildLayout();
        }
    }

    /**
     * Returns the speed of scrolling by scroll-buttons e. g. the number
     * of pixels to scroll in every step.
     * Higher speed values lead to a faster scrolling.
     * default : 10.0
     *
     * @return  the number of pixels for each scroll step
     */
    public double getScrollSpeed() {
        return scrollSpeed;
    }

    /**
     * Sets the speed of scrolling by scroll buttons e.g. the number of
     * pixels to scroll in every step.
     * Higher speed values lead to a faster scrolling.
     *
     * @param   speed       the number of pixel to scroll in each step
     */
    public void setScrollSpeed(double speed) {
        // Changing the scroll speed rebuilds all components, although ScrollAction reads the speed
        // on every step.
        if ( speed != this.scrollSpeed ) {
            this.scrollSpeed = speed;
            this.rebuildLayout();
        }
    }

    /**
     * Sets the zoom factor of zoom buttons to the given value
     * This determines how much of zoom factor will be used for the zoom
     * of a ZoomButton. The zoom factor needs to be in the interval
     * (1.0,Double.POSITIVE_INFINITY)
     * default : 1.1
     *
     * @param factor the factor to use for zoom
     * @throws IllegalArgumentException if zoomFactor is not in
     *         in the range mentioned above
     */
    public void setZoomFactor(double factor) {
        // Factors of 1.0 or less are rejected, because the zoom-out button uses 1/factor and would
        // then zoom the wrong way or not at all.
        if ( factor <= 1.0 ) {
            throw new IllegalArgumentException("zoom factor must be greater " +
                                               "than 1");
        }
        if ( this.zoomFactor != factor ) {
            this.zoomFactor = factor;
            this.rebuildLayout();
        }
    }

    /**
     * Returns the factor currently used for a ZoomButton.
     * default : 1.1
     *
     * @return  the factor used for zooming
     */
    public double getZoomFactor() {
        return this.zoomFactor;
    }

    /**
     * Specifies whether labels of the zoom slider are visible or not.
     *
     * @param   showLabel   set to true to make them visible;
     *                      false to hide them
     */
    public void setLabelsVisible(boolean showLabel) {
		if(this.labelsVisible != showLabel) {
			this.labelsVisible = showLabel;
        	rebuildLayout();
        }
    }

    /**
     * Returns whether the zoom slider labels are visible
     * default : false
     *
     * @return  true if visible; false else
     */
    public boolean getLabelsVisible() {
        return this.labelsVisible;
    }

    /**
     * Sets the maximum allowed zoom level for zooming.
     * The maximum zoom level is independend from the current zoom level.
     * Must be in the interval (0.0, Double.POSITIVE_INFINITY).
     * default : 15.0 
     *
     * @param maxZoom the maximum zoom level
     */
    public void setMaxZoom(double maxZoom) {
        // If no slider exists yet, the layout is rebuilt and the new slider is built from the
        // stored limits. Otherwise only the range of the existing slider is changed.
        if ( this.maxZoom != maxZoom ) {
            this.maxZoom = maxZoom;
            if ( zoomSlider == null ) {
                rebuildLayout();
                // With the debug flag set, execution continues to updateSliderRange even when
                // zoomSlider was null before the rebuild; it is non-null afterwards only if the
                // slider is visible.
                if ( !DiagramNode.debugFlag ) {
                    return;
                }
            }
            updateSliderRange(getMinZoom(),maxZoom);
        }
    }

    /**
     * Returns the currently allowed maximum zoom level for zooming.
     * default : 15.0
     *
     * @return the maximum allowed zoom level
     */
    public double getMaxZoom() {
        return this.maxZoom;
    }

    /**
     * Sets the minimum allowed zoom level for zooming.
     * The minimum zoom level is independent from the
     * current zoom level.
     * Must be in the interval (0.0, Double.POSITIVE_INFINITY)
     * default : 0.1
     *
     * @param minZoom the minimum zoom level
     */
    public void setMinZoom(double minZoom) {
        if ( this.minZoom != minZoom ) {
            this.minZoom = minZoom;
            if ( zoomSlider == null ) {
                rebuildLayout();
                if ( !DiagramNode.debugFlag ) {
                    return;
                }
            }
            updateSliderRange(minZoom,getMaxZoom());
        }
    }

    /**
     * Gets the currently allowed minimum zoom level for zooming.
     * default : 0.1
     *
     * @return  the minimum allowed zoom level
     */
    public double getMinZoom() {
        return this.minZoom;
    }
    
    /**
     * updates the range of the ZoomSlider to min and max.
     * If labels are enabled, then there will be a new set of labels set
     * using strings for the specified borders and for a central '1.0'
     */
    private void updateSliderRange(double min, double max) {
        // calculate the maximum and minimum value for the slider
        int oldMin = (int) Math.floor(Math.log(min) / Math.log(10) * sliderScale);
        // Same mapping as createZoomSlider. The current slider value is not adjusted here;
        // JSlider's model clamps it into the new range.
        int oldMax = (int) Math.ceil(Math.log(max) / Math.log(10) * sliderScale);
        zoomSlider.setMinimum(oldMin);
        zoomSlider.setMaximum(oldMax);
        
        if (labelsVisible) {
            Hashtable labels = new Hashtable();
            labels.put(new Integer(0), new JLabel("1.0"));
            labels.put(new Integer(oldMin), new JLabel(String.valueOf(min)));
            labels.put(new Integer(oldMax), new JLabel(String.valueOf(max)));
            zoomSlider.setLabelTable(labels);
        }
    }

    /**
     * return the current value of the layout mode
     */
    
    public byte getLayoutMode(){
        return this.layoutMode;
    }
    
    /**
     * Set the orientation for the slider.
     * Therefore use one of LAYOUT_BOTTOM, LAYOUT_TOP, LAYOUT_RIGHT or
     * LAYOUT_LEFT defined in this class
     *
     * @param layout The new mode to set
     */
    public void setLayoutMode(byte layout){
        if ( layoutMode != layout ) {
            layoutMode = layout;
            rebuildLayout();
        }
    }

    /**
     * The navigation component supports two methods of moving the visible
     * area after clicking the navigation arrows. Setting this flag to 
     * true enables relative movements 
     * (e.g. x = (x+step) / zoom) which results in an behavior 
     * depending on the current zoom factor. Setting this flag to false 
     * enables an absolute movement which will always move the view with the 
     * same step size (e.g. x = (x+step)).
     * 
     * @param newValue Specifies what method to use for scrolling the view
     *        set to true to use the relative movement or false to use the 
     *        absolute movement
     */
    public void setRelativeScroll(boolean newValue ) {
        // No rebuild is needed, since ScrollAction reads this flag on every step.
        relativeScroll = newValue;
    }

    /**
     * The navigation component supports two methods of moving the visible
     * area after clicking the navigation arrows. This method checks which
     * movement is currently used. 

     * If getRelativeScroll() returns true (default) 
     * the scrolling component will be scrolled to x = (x + incrementX / zoom) and
     * y = (y + incrementY / zoom). To change the speed of the 
     * movement, the incrementX and incrementY values can be adjusted by using 
     * setScrollSpeed().
     * 
     * If getRelativeScroll() returns false, the scrolling 
     * component will be scrolled to x = (x + incrementX) and y = (y + 
     * incrementY). To change the speed of the movement the incrementX and incrementY 
     * can be adjusted by using setScrollSpeed().
     * 
     * @return The value of the internal relativeScroll variable.
     */
    public boolean getRelativeScroll(){
        return this.relativeScroll;
    }

    /**
     * Loads the class with the given name
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class is reported as an Error, so callers of findResource get no checked
            // exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * get the updating value of the given navigation component
     */
    static boolean isUpdating(pj nav) {
        // The updating flag guards against feedback loops between the slider and the view zoom:
        // whichever side starts an update sets it, and the other side ignores the echoed event.
        return nav.updating;
    }
    
    /**
     * set the updating value of the given navigation component
     */
    static boolean setUpdating(pj nav, 
                               boolean newValue) {
        nav.updating = newValue;
        return newValue;
    }
    
    /**
     * read the current 'relative scroll' value
     */
    
     static boolean readRelativeScroll(pj nav) {
         return nav.relativeScroll;
     }
}
