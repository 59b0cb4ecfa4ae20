package com.welneria.obf.diagram;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel with buttons and a slider for scrolling and zooming a view.
 */
public class O extends JPanel
{
  /**
   * A buttons panel layout constant. Specifies that the panel should be
   * displayed at the top position.
   */
  public static final byte LAYOUT_TOP = 0;
  /**
   * A buttons panel layout constant. Specifies that the panel should be
   * displayed at the left position.
   */
  public static final byte LAYOUT_LEFT = 1;
  /**
   * A buttons panel layout constant. Specifies that the panel should be
   * displayed at the bottom position.
   */
  public static final byte LAYOUT_BOTTOM = 2;
  /**
   * A buttons panel layout constant. Specifies that the panel should be
   * displayed at the right position.
   */
  public static final byte LAYOUT_RIGHT = 3;
  /**
   * Client property key to specify the repeat delay between two directly
   * following JButton actions.
   * @see #createScrollButton(byte)
   */
  public static final String SCROLL_DELAY_KEY = "NavigationComponent.ScrollTimerDelay";
  /**
   * Client property key to specify the initial delay between the mouse button
   * being pressed down and the first JButton action.
   * @see #createScrollButton(byte)
   */
  public static final String SCROLL_INITIAL_DELAY_KEY = "NavigationComponent.ScrollTimerInitialDelay";
  /**
   * Client property key to specify the repeat delay between two directly
   * following JButton actions. 
   * @see #createZoomButton(boolean)
   */
  public static final String ZOOM_DELAY_KEY = "NavigationComponent.ZoomTimerDelay";
  /**
   * Client property key to specify the initial delay between the mouse button
   * being pressed down and the first JButton action.
   * @see #createZoomButton(boolean)
   */
  public static final String ZOOM_INITIAL_DELAY_KEY = "NavigationComponent.ZoomTimerInitialDelay";
  
  protected static final byte DIRECTION_UP = (byte) 0x01;
  protected static final byte DIRECTION_DOWN = (byte) 0x02;
  protected static final byte DIRECTION_RIGHT = (byte) 0x04;
  protected static final byte DIRECTION_LEFT = (byte) 0x08;
  
  protected final DiagramView view;
  // attributes
  private boolean navigationVisible = true;
  private boolean zoomVisible = true;
  private boolean sliderVisible = true;
  private boolean showLabels = false;
  private boolean fitVisible = true;
  private double scrollStep = 10.0;
  private boolean relativeScroll = true;
  private byte layoutMode = LAYOUT_TOP;
  private boolean syncingZoom = false;
  private double maxZoom = 15.0;
  private double minZoom = 0.1;
  private double zoomFactor = 1.1;
  
  
  // the slider scale is 100 per default
  private final int sliderScale = 100;
  
  // components
  private JSlider zoomSlider;

  static Class navigationClass;
  
  
  /**
   * Creates a new instance of this class containing the default controls 
   * for navigation and zooming.
   * All actions (pan, zoom, fit content) will move the specified view object.
   */
  public O(final DiagramView view)
  {
    super();
    this.view = view;
    //nur um Cursor zu veraendern
    this.setCursor(Cursor.getDefaultCursor());
    this.setLayout(new GridBagLayout());
    this.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    this.setOpaque(false);
    // The background keeps its colour but gets alpha 0. With setOpaque(false), the fill in
    // paintComponent then draws nothing visible unless a caller sets a translucent colour.
    Color bg = this.getBackground();
    this.setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 0));
    // create Layout
    layoutButtons();
  }

  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    // The background colour is painted manually because the panel is non-opaque and Swing would
    // not fill it.
    if (getBackground() != null)
    {
      g.setColor(getBackground());
      g.fillRect(0,0,getWidth(),getHeight());
    }
  }
  
  /**
   * Layouts the controls.
   * The buttons are removed and then refreshed to fit the current layoutMode.
   */
  protected void layoutButtons()
  {
    // This rebuilds everything from scratch. The setters call it after changing a flag, so new
    // buttons, actions and a new zoomSlider are created each time. Old actions and slider sync
    // listeners are not removed from the view here.
    this.removeAll();
    byte layoutMode = getLayoutMode();
    // One constraints object is reused for every add. Fields set for the slider (weights, span,
    // fill) are set last, so they do not leak onto the buttons.
    GridBagConstraints constraints = new GridBagConstraints();

    // add default navigation buttons if desired
    if (navigationVisible)
    {
      // add up button
      // a somewhat ugly logic that computes the location of each button based 
      // on the layout mode.
      constraints.gridx = (layoutMode == LAYOUT_RIGHT) ? 5 : 1;
      constraints.gridy = (layoutMode == LAYOUT_BOTTOM) ? 4 : 0;
      this.add(createScrollButton(DIRECTION_UP), constraints);
      // add right button
      constraints.gridx = (layoutMode == LAYOUT_RIGHT) ? 6 : 2;
      constraints.gridy = (layoutMode == LAYOUT_BOTTOM) ? 5 : 1;
      this.add(createScrollButton(DIRECTION_RIGHT), constraints);
      // add down button
      constraints.gridx = (layoutMode == LAYOUT_RIGHT) ? 5 : 1;
      constraints.gridy = (layoutMode == LAYOUT_BOTTOM) ? 6 : 2;
      this.add(createScrollButton(DIRECTION_DOWN), constraints);
      // add left button
      constraints.gridx = (layoutMode == LAYOUT_RIGHT) ? 4 : 0;
      constraints.gridy = (layoutMode == LAYOUT_BOTTOM) ? 5 : 1;      
      this.add(createScrollButton(DIRECTION_LEFT), constraints);

      // add fit button
      if (fitVisible)
      {
        constraints.gridx = (layoutMode == LAYOUT_RIGHT) ? 5 : 1;
        constraints.gridy = (layoutMode == LAYOUT_BOTTOM) ? 5 : 1;
        this.add(createFitButton(), constraints);
      }
    }

    // add zoom buttons if desired
    if (zoomVisible)
    {
      // add zoom in button and space
      constraints.gridx = (layoutMode == LAYOUT_RIGHT || layoutMode == LAYOUT_LEFT) ? 3 : 1;
      constraints.gridy = (layoutMode == LAYOUT_BOTTOM || layoutMode == LAYOUT_TOP) ? 3 : 4;
      // add space 
      JPanel space = new JPanel();
      space.setOpaque(false);
      space.setBackground(null);
      this.add(space,constraints);
      
      // The zoom-in and zoom-out buttons sit on opposite ends of the slider cell. They run
      // horizontally for LEFT/RIGHT and vertically for TOP/BOTTOM.
      constraints.gridx = (layoutMode == LAYOUT_RIGHT) ? 2 :
                          (layoutMode == LAYOUT_LEFT)  ? 6 : 1;
      constraints.gridy = (layoutMode == LAYOUT_TOP)    ? 4 :
                          (layoutMode == LAYOUT_BOTTOM) ? 0 : 1;
      // add zoom in button
      this.add(createZoomButton(true), constraints);
      // add zoom out button
      constraints.gridx = (layoutMode == LAYOUT_RIGHT) ? 0 : 
                          (layoutMode == LAYOUT_LEFT) ? 4 : 1; 
      constraints.gridy = (layoutMode == LAYOUT_TOP)    ? 6 : 
                          (layoutMode == LAYOUT_BOTTOM) ? 2 : 1;

      this.add(createZoomButton(false), constraints);
    }

    // add zoom slider if desired
    if (sliderVisible)
    {
      constraints.gridx = (layoutMode == LAYOUT_RIGHT) ? 1 : (layoutMode == LAYOUT_LEFT) ? 5 : 1;
      constraints.gridy = (layoutMode == LAYOUT_TOP) ? 5 : 1;
      constraints.weighty = (layoutMode == LAYOUT_TOP || layoutMode == LAYOUT_BOTTOM) ? 1 : 0; 
      constraints.weightx = (layoutMode == LAYOUT_LEFT || layoutMode == LAYOUT_RIGHT) ? 1 : 0;
      // With labels shown, the slider spans 3 cells across its short axis, leaving room for the
      // label text.
      constraints.gridwidth = (layoutMode == LAYOUT_LEFT || layoutMode == LAYOUT_RIGHT) ? 1 : showLabels ? 3 : 1;
      constraints.gridheight = (layoutMode == LAYOUT_TOP || layoutMode == LAYOUT_BOTTOM) ? 1 : showLabels ? 3 : 1;
      // The slider's weight on its long axis lets it take the spare space in that direction.
      constraints.fill = constraints.BOTH;
      
      // The field is replaced on every layout. setMinZoom and setMaxZoom rely on it being non-null
      // once the slider has been shown.
      zoomSlider = createZoomSlider(layoutMode);
      this.add(zoomSlider, constraints);
    }
  }

  /**
   * Creates a JButton for navigating into one of the four main directions. 
   * The button's action is
   * created by a call to <code>createScrollAction(byte)</code> while an icon 
   * describing the direction is 
   * created by a call to <code>createScrollIcon(byte)</code>.
   * Also sets the timer delays for the button as specified by the properties 
   * SCROLL_DELAY_KEY and SCROLL_INITIAL_DELAY_KEY.
   * @see #SCROLL_DELAY_KEY
   * @see #SCROLL_INITIAL_DELAY_KEY
   * @param direction the direction to scroll. The following values are allowed:
   *   DIRECTION_UP, DIRECTION_RIGHT, DIRECTION_DOWN or DIRECTION_LEFT
   */
  protected JButton createScrollButton(byte direction)
  {
    Action action = createScrollAction(direction);
    JButton button = new JButton(action);
    button.addMouseListener(new RepeatingMouseListener(action, SCROLL_DELAY_KEY, SCROLL_INITIAL_DELAY_KEY));
    button.setContentAreaFilled(false);
    button.setMargin(new Insets(0,0,0,0));
    return button;
  }

  /**
   * Creates an Action for scrolling in one of the four main directions.
   * @see javax.swing.Timer
   * @param direction the direction to scroll. The following values are allowed:
   *   DIRECTION_UP, DIRECTION_RIGHT, DIRECTION_DOWN or DIRECTION_LEFT
   */
  protected Action createScrollAction(byte direction)
  {
    return new ScrollAction(this, direction, createScrollIcon(direction));
  }

  /**
   * Creates an icon describing a scroll button for the specified Direction.
   * First an icon resource is looked up that depicts a triangle directed 
   * depending on the value of the <code>direction</code> parameter. If this 
   * resource cannot be found an icon is created programmatically.
   */
  protected Icon createScrollIcon(byte direction)
  {
    // Unknown direction values are treated as up. When Flags.alternate is set, the later cases are
    // also run and the last assignment wins.
    String resourceName = "";
    switch (direction)
    {
      default:
        resourceName = "resource/nav_up.png";
        if (!Flags.alternate) break;
      case DIRECTION_RIGHT:
        resourceName = "resource/nav_right.png";
        if (!Flags.alternate) break;
      case DIRECTION_DOWN:
        resourceName = "resource/nav_down.png";
        if (!Flags.alternate) break;
      case DIRECTION_LEFT:
        resourceName = "resource/nav_left.png";
    }

    // A missing image falls back to a drawn 16x16 icon, so the buttons never lack an icon.
    URL r = findResource(resourceName);
    if (r != null)
    {
      return new ImageIcon(r);
    }
    else
    {//use default icon in case resource can not be found
      return new Icon()
      {
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
          // Drawing is done on a copy so that the colour and antialias hint do not leak into the
          // caller's Graphics. The copy is disposed at the end.
          Graphics gCopy = g.create();
          gCopy.setColor(Color.white);
          // The white square is inset by 1 pixel inside the 16x16 icon. The triangles use
          // coordinates 2..14 inside it.
          gCopy.fillRect(x+1,y+1,14,14);
          gCopy.setColor(Color.black);
          ((Graphics2D)gCopy).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                               RenderingHints.VALUE_ANTIALIAS_ON);
          // create a polygon for one of the four main directions     
          Polygon poly = new Polygon();
          switch (direction)
          {
            default:
              poly.addPoint(x + 4, y + 12);
              poly.addPoint(x + 12, y + 12);
              poly.addPoint(x + 8, y + 2);
              if (!Flags.alternate) break;
            case DIRECTION_RIGHT:
              poly.addPoint(x + 4, y + 4);
              poly.addPoint(x + 4, y + 12);
              poly.addPoint(x + 14, y + 8);
              if (!Flags.alternate) break;
            case DIRECTION_DOWN:
              poly.addPoint(x + 4, y + 4);
              poly.addPoint(x + 12, y + 4);
              poly.addPoint(x + 8, y + 14);
              if (!Flags.alternate) break;
            case DIRECTION_LEFT:
              poly.addPoint(x + 12, y + 4);
              poly.addPoint(x + 12, y + 12);
              poly.addPoint(x + 2, y + 8);
          }
          // paint it 
          gCopy.fillPolygon(poly);
          gCopy.dispose();
        }

        public int getIconWidth() { return 16; }

        public int getIconHeight() { return 16; }
      };
    }
  }

  /**
   * Creates a JButton for fitting the content to screen.
   * This button will have its action performed when clicked and an icon 
   * picturing the Action created is set.
   * @see #createFitAction()
   * @see #createFitIcon()
   */
  protected JButton createFitButton()
  {
    Action action = createFitAction();
    JButton button = new JButton(action);
    button.setContentAreaFilled(false);
    button.setMargin(new Insets(0,0,0,0));
    return button;
  }

  /**
   * Creates an Action for fitting the content to screen.
   * The returned Action keeps track of the current Zoom and ViewPoint. 
   * Therefore this Action will undo FitContent (i.e. go back to the old Zoom 
   * and ViewPoint) when clicked again.
   */
  protected Action createFitAction()
  {
    return new FitContentAction(this, createFitIcon());
  }

  /**
   * Tries to find an Icon resource for the FitAction. If this is not present 
   * an icon will geometrically be created.
   */
  protected Icon createFitIcon()
  {
    URL r = findResource("resource/nav_fit.png");
    if (r != null)
    {
      return new ImageIcon(r);     
    }
    else
    {
      return new Icon()
      { // use default provided icon if resource does not exist
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
          Graphics gCopy = g.create();
          gCopy.setColor(Color.white);
          gCopy.fillRect(1+x,1+y,14,14);
          gCopy.setColor(Color.black);
          ((Graphics2D)gCopy).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                               RenderingHints.VALUE_ANTIALIAS_ON);
          gCopy.fillOval(2+x,2+y,12,12);
          gCopy.dispose();
        }

        public int getIconWidth() { return 16; }

        public int getIconHeight() { return 16; }
      };      
    }
  }

  /**
   * Creates a JButton for zooming in or out. This button will have its action
   * created by a call to <code>createZoomAction(boolean)</code> and its icon 
   * image created by a call to <code>createZoomIcon(boolean)</code>.
   * Also sets the timer delays for the button as specified by the properties 
   * ZOOM_DELAY_KEY and ZOOM_INITIAL_DELAY_KEY
   * @see #ZOOM_DELAY_KEY
   * @see #ZOOM_INITIAL_DELAY_KEY
   */
  protected JButton createZoomButton(boolean zoomIn)
  {
    Action action = createZoomAction(zoomIn);
    JButton button = new JButton(action);
    button.addMouseListener(new RepeatingMouseListener(action, ZOOM_DELAY_KEY, ZOOM_INITIAL_DELAY_KEY));
    button.setContentAreaFilled(false);
    button.setMargin(new Insets(0,0,0,0));
    return button;
  }

  /**
   * Creates an Action for zooming in or out by the current zoom factor.
   * @see #getZoomFactor()
   * @param zoomIn zoomIn iff true, zoomOut iff false
   */
  protected Action createZoomAction(boolean zoomIn)
  {
    double factor = getZoomFactor();
    // Zoom out uses the reciprocal, so one click in and one click out cancel: the default 1.1
    // gives about 0.909. setZoomFactor ensures the factor is above 1.
    factor = zoomIn ? factor : 1/factor;
    return new ZoomAction(this, factor, createZoomIcon(zoomIn));
  }

  /**
   * Creates an icon describing a zoom in or zoom out button.
   * First an icon resource is looked up. If this resource cannot be found an 
   * icon is created programmatically.
   */
  protected Icon createZoomIcon(boolean zoomIn)
  {
    String resourceName = "";
    if (zoomIn)
    {
      resourceName = "resource/nav_plus.png";
      if(Flags.alternate){ resourceName = "resource/nav_minus.png"; }
    }
    else
    {
      resourceName = "resource/nav_minus.png";
    }

    URL r = findResource(resourceName);
    if (r != null)
    {
      return new ImageIcon(r);
    }
    else
    {//use default icon in case resource can not be found
      return new Icon()
      {
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
          Graphics gCopy = g.create();
          gCopy.setColor(Color.white);
          gCopy.fillRect(x+1,y+1,14,14);
          gCopy.setColor(Color.black);
          if (zoomIn)
          {
            gCopy.drawLine(x+8,y+4,x+8,y+12);
            gCopy.drawLine(x+4,y+8,x+12,y+8);
            if (Flags.alternate)
            {
              gCopy.drawLine(x+4,y+8,x+12,y+8);
            }
          }
          else
          {
            gCopy.drawLine(x+4,y+8,x+12,y+8);
          }
          gCopy.dispose();
        }

        public int getIconWidth() { return 16; }

        public int getIconHeight() { return 16; }
      };
    }
  }

  /**
   * Creates a JSlider controlling and displaying the current zoom factor.
   * The slider works on a logarithmic scale between the minimum and maximum 
   * zoom; the TickSpacing, etc. is set.
   */
  protected JSlider createZoomSlider(byte layoutMode)
  {
    double minZoom = getMinZoom();
    double maxZoom = getMaxZoom();
    // Slider positions are log10 of the zoom times sliderScale, so equal slider distances mean
    // equal zoom ratios. With the defaults, 0.1 gives floor(-1 * 100) = -100.
    int minValue = (int) Math.floor((Math.log(minZoom)/Math.log(10))*sliderScale);
    // Rounding up keeps maxZoom reachable. With the default 15, log10(15) * 100 is about 117.6,
    // giving a maximum of 118.
    int maxValue= (int) Math.ceil(((Math.log(maxZoom)/Math.log(10))*sliderScale));
    // The start value is minValue when that is above 1, otherwise 1. With the defaults this is 1,
    // which maps to a zoom of 10^0.01, about 1.023. The SliderSyncListener corrects it once the
    // view reports a zoom.
    JSlider zoomSlider = new JSlider(JSlider.VERTICAL, minValue, maxValue, (minValue > 1) ? minValue : 1);
    zoomSlider.setOpaque(false);
    zoomSlider.setBackground(null);
    zoomSlider.setMajorTickSpacing(1000);
    zoomSlider.setMinorTickSpacing(100);
    zoomSlider.setSnapToTicks(false);
    zoomSlider.setOpaque(false);
    zoomSlider.setPaintTicks(showLabels);
    zoomSlider.setPaintLabels(showLabels);
    
    if(showLabels)
    {
      Hashtable labels = new Hashtable();
      JLabel mini = new JLabel("1.0");
      labels.put(new Integer(0), mini);
      JLabel min = new JLabel(String.valueOf(minZoom));
      labels.put(new Integer(minValue), min);
      JLabel max = new JLabel(String.valueOf(maxZoom));
      labels.put(new Integer(maxValue), max);
      zoomSlider.setLabelTable(labels);
    }
    
    boolean horizontal = layoutMode == LAYOUT_LEFT || layoutMode == LAYOUT_RIGHT;
    if(horizontal)
    {
      zoomSlider.setOrientation(JSlider.HORIZONTAL);
      zoomSlider.setPreferredSize(new Dimension(100, (int)zoomSlider.getPreferredSize().getHeight()));
    }
    if(!horizontal || Flags.alternate)
    {
      zoomSlider.setPreferredSize(new Dimension((int)zoomSlider.getPreferredSize().getWidth(), 100));
    }
    //add a listener for changes (e.g. by the user)
    zoomSlider.addChangeListener(new ZoomSliderListener());
    //add a listener for changes in view zoom (e.g. by pressing the buttons)
    SliderSyncListener sync = new SliderSyncListener(zoomSlider);
    // The slider follows zoom changes from the buttons, the fit action or the view itself. It
    // listens on the canvas component for the "Zoom" property only.
    view.getCanvasComponentJ().addPropertyChangeListener("Zoom", sync);
    return zoomSlider;
  }
  
  /**
   * Tries to find the specified resource relative to this class, in the 
   * y/view directory or in the directory of this class's package.
   * @param name the name of the resource
   * @return the URL for this resource or null if it is not found     
   */
  private URL findResource(String name)
  {
    // The class is resolved lazily and cached in a static field. If it cannot be found,
    // classForName throws NoClassDefFoundError.
    final Class clazz = (navigationClass == null) ? (navigationClass =
      classForName("com.welneria.obf.B.I.O")) : navigationClass;
    // The lookups run in this order: relative to the class, then "y/view/" plus the name, then
    // under the class's package path. The first match wins, and the result is null only when all
    // of them fail.
    URL result = clazz.getResource(name);
    // try to load from fully-qualified name iff 
    // direct resource lookup was unsuccessful
    if (result == null)
    {
      ClassLoader loader = clazz.getClassLoader();
      String fullName = "y/view/" + name;
      // try first to find resource with fully qualified path
      result = loader.getResource(fullName);
      if (result == null)
      {
        // use package name of class (if exists)
        Package p = clazz.getPackage();
        // A class in the default package has no usable package name, so the bare name is tried
        // against the loader.
        String packageName = (p == null) ? "" : p.getName();
        if (packageName.length() == 0)
        {
          // unchanged
          result = loader.getResource(name);
        }
        else
        {
          // replace all dots by slashes
          packageName = packageName.replace('.', '/');
          // append specified name
          result = loader.getResource(packageName + '/' + name);
        }
      }
    }
    return result;
  }
  
  /**
   * Checks if the default navigation buttons are visible.
   * @see #setNavigationVisible(boolean)
   * @return 	boolean	true iff the default navigation buttons are visible
   */
  public boolean isNavigationVisible()
  {
    return navigationVisible;
  }

  /**
   * Sets whether the navigation (Panning) buttons should be visible.
   * @param visible whether the navigation buttons should be visible
   * @see #isNavigationVisible()
   */
  public void setNavigationVisible(boolean visible)
  {
    if (navigationVisible != visible)
    {
      navigationVisible = visible;
      layoutButtons();
    }
  }

  /**
   * Checks if the fit button is visible.
   * @see #setFitVisible(boolean)
   * @return Returns boolean	true iff the fit button is visible
   */
  public boolean isFitVisible()
  {
    return fitVisible;
  }

  /**
   * Sets whether the panner should offer the fit content button.
   * @param visible whether the fit button should be visible
   * @see #isFitVisible()
   */
  public void setFitVisible(boolean visible)
  {
    if (fitVisible != visible)
    {
      fitVisible = visible;
      layoutButtons();
    }
  }

  /**
   * Checks if the default zoom buttons are visible.
   * @see #setZoomVisible(boolean)
   * @return Returns boolean	true iff the default zoom buttons are visible
   */
  public boolean isZoomVisible()
  {
    return zoomVisible;
  }

  /**
   * Sets whether the default zoom buttons are visible.
   * @param visible whether the Zoom buttons should be visible
   * @see #isZoomVisible()
   */
  public void setZoomVisible(boolean visible)
  {
    if (zoomVisible != visible)
    {
      zoomVisible = visible;
      layoutButtons();
    }
  }

  /**
   * Checks if the slider controlling the current zoom factor is visible.
   * @see #setSliderVisible(boolean)
   * @return boolean	true iff the zoom slider is visible
   */
  public boolean isSliderVisible()
  {
    return sliderVisible;
  }

  /**
   * Sets whether the slider controlling the current zoom factor is visible.
   * @param visible whether the slide should be visible
   * @see #isSliderVisible()
   */
  public void setSliderVisible(boolean visible)
  {
    if (sliderVisible != visible)
    {
      sliderVisible = visible;
      layoutButtons();
    }
  }

  /**
   * Returns the number of pixels to scroll with one click of a navigation
   * button. If relative scrolling is enabled (see method 
   * <code>setRelativeScroll(boolean)</code>), the step is divided by the 
   * view's zoom.
   * @see #setRelativeScroll(boolean)
   * @see #setScrollStep(double)
   * @return Returns the step to scroll when using a navigation button
   */
  public double getScrollStep()
  {
    return scrollStep;
  }

  /**
   * Sets the number of pixels to scroll with one click of a navigation
   * button. If relative scrolling is enabled (see method 
   * <code>setRelativeScroll(boolean)</code>), the step is divided by the 
   * view's zoom.
   * @see #setRelativeScroll(boolean)
   * @see #getScrollStep()
   * @param step the step to scroll while using a navigation button
   */
  public void setScrollStep(double step)
  {
    // The action reads the step on every click, so this relayout is not needed for the new step to
    // take effect.
    if (step != this.scrollStep)
    {
      this.scrollStep = step;
      layoutButtons();
    }
  }

  /**
   * Sets the zoom factor to control how much each click on a zoom button
   * zooms the view.
   * @param zoomFactor the new zoom factor to use. Must be greater than 1
   * @throws IllegalArgumentException is thrown if <code>zoomFactor <= 1</code>
   * @see #getZoomFactor()
   */
  public void setZoomFactor(double zoomFactor) 
    throws IllegalArgumentException
  {
    // A factor of 1 or less would make zoom in and zoom out swap roles or do nothing.
    if(zoomFactor <= 1)
    {
      throw new IllegalArgumentException("zoom factor must be greater than 1");
    }
    else if(this.zoomFactor != zoomFactor)
    {
      // Zoom actions copy the factor when created, so the buttons must be rebuilt to pick up a new
      // one.
      this.zoomFactor = zoomFactor;
      layoutButtons();
    }
  }

  /**
   * Identifies the zoom factor used for the zoom buttons
   * @see #setZoomFactor(double)
   * @return double the current zoom factor used for the zoom buttons
   */
  public double getZoomFactor()
  {
    return zoomFactor;
  }

  /**
   * Sets whether the zoom slider should paint ticks and labels.
   * @param showLabels if true the slider shows ticks and labels for 1.0 and 
   *   the minimum and maximum zoom.
   */
  public void setShowLabels(boolean showLabels)
  {
    if(this.showLabels != showLabels)
    {
      this.showLabels = showLabels;
      layoutButtons();
    }
  }

  /**
   * Identifies if the zoom slider paints ticks and labels.
   */
  public boolean isShowLabels()
  {
    return showLabels;
  }

  /**
   * Sets the maximal zoom factor supported by this component.
   * @param maxZoom the maximum zoom value to limit on
   * @see #getMaxZoom()
   * @see #setMinZoom(double)
   * @see #getMinZoom()
   */
  public void setMaxZoom(double maxZoom)
  {
    if(this.maxZoom != maxZoom)
    {
      this.maxZoom = maxZoom;
      // Before the slider exists, a relayout is done instead, which builds the slider from the new
      // range. When Flags.alternate is set, the range is also applied directly.
      if(zoomSlider == null)
      {
        layoutButtons();
        if(!Flags.alternate)
        {
          return;
        }
      }
      updateSliderRange(getMinZoom(), maxZoom);
    }
  }

  /**
   * Identifies the maximum allowed zoom factor.
   * @see #setMaxZoom(double)
   * @return double the current maximum zoom factor
   */
  public double getMaxZoom()
  {
    return maxZoom;
  }

  /**
   * Sets the minimal zoom factor supported by this component.
   *
   * @param minZoom the minimal zoom allowed
   * @see #getMinZoom()
   * @see #setMaxZoom(double)
   * @see #getMaxZoom()
   */
  public void setMinZoom (double minZoom)
  {
    if(this.minZoom != minZoom)
    {
      this.minZoom = minZoom;
      if(zoomSlider == null)
      {
        layoutButtons();
        if(!Flags.alternate)
        {
          return;
        }
      }
      updateSliderRange(minZoom, getMaxZoom());
    }
  }

  /**
   * Identifies the minimum allowed zoom factor.
   * @see #setMinZoom(double)
   * @return double the current minimal zoom factor
   */
  public double getMinZoom()
  {
    return minZoom;
  }

  /**
   * Updates the slider range
   */
  private void updateSliderRange(double minZoom, double maxZoom)
  {
    // This is the same log mapping as createZoomSlider. JSlider may move the current value to stay
    // within the new range.
    int minValue = (int) Math.floor((Math.log(minZoom)/Math.log(10))*sliderScale);
    int maxValue= (int) Math.ceil(((Math.log(maxZoom)/Math.log(10))*sliderScale));
    zoomSlider.setMinimum(minValue);
    zoomSlider.setMaximum(maxValue);
    if(showLabels)
    {
      // The labels are rebuilt because the positions for minZoom and maxZoom move with the range.
      // The "1.0" label always sits at position 0, since log10(1) = 0.
      Hashtable labels = new Hashtable();
      JLabel mini = new JLabel("1.0");
      labels.put(new Integer(0), mini);
      JLabel min = new JLabel(String.valueOf(minZoom));
      labels.put(new Integer(minValue), min);
      JLabel max = new JLabel(String.valueOf(maxZoom));
      labels.put(new Integer(maxValue), max);
      zoomSlider.setLabelTable(labels);
    }
  }
  
   /**
   * Gets the layout mode for the navigation component panel.
   */
  public byte getLayoutMode()
  {
    return layoutMode;
  }
  
  /**
   * Sets the desired location/orientation of the navigation buttons.
   * @see #getLayoutMode()
   * @see #LAYOUT_TOP
   * @see #LAYOUT_LEFT
   * @see #LAYOUT_BOTTOM
   * @see #LAYOUT_RIGHT
   */
  public void setLayoutMode(final byte mode)
  {
    if(layoutMode != mode)
    {
      this.layoutMode = mode;
      layoutButtons();
    }
  }
  
  /**
   * Gets whether the scroll step is divided by the view's zoom.
   * @see #setRelativeScroll(boolean)
   * @see #getScrollStep()
   * @see #setScrollStep(double)
   */
  public boolean isRelativeScroll()
  {
    return this.relativeScroll;
  }
  
  /**
   * Sets whether the scroll step is divided by the view's zoom, so that
   * each click of a navigation button moves the same distance on screen.
   * @see #isRelativeScroll()
   * @see #getScrollStep()
   * @see #setScrollStep(double)
   */
  public void setRelativeScroll(final boolean squared)
  {
    // The flag is read on every scroll, so no relayout is needed.
    this.relativeScroll = squared;
  }
  
  /**
   * Helper method to simplify throwing exceptions when class loading fails.
   * @param className the name of the class to load
   */
  static Class classForName(final String className)
  {
    Class result = null;
    try
    {
      result = Class.forName(className);
    }
    catch(final ClassNotFoundException e)
    {
      // The checked exception is turned into an Error, so callers need no try/catch. Only the
      // message is kept, not the cause.
      NoClassDefFoundError ncdfe = new NoClassDefFoundError(e.getMessage());
      throw ncdfe;
    }	
    return result;
  }
  
//------------------------- nested classes -----------------------------------------

/**
 * A MouseListener that triggers a specified action repeatedly
 * while a mouse button is pressed.
 * @see javax.swing.Timer
 */
private class RepeatingMouseListener implements MouseListener
{
  Timer timer;
  private final Action action;
  private final String delayKey;
  private final String initialDelayKey;
  
  // the default delay between each two timer events
  private final int repeatDelay = 60;
  // the default initial delay on pressing down the button
  private final int initialDelay = 300;

  /**
   * Constructs a <code>RepeatingMouseListener</code> that fires an Action
   * indefinitely about every 60 milliseconds once it has been started.
   * @param action an Action to be performed using the default delay of 60 mills.
   */
  public RepeatingMouseListener(final Action action)
  {
    this(action, null, null);
  }

  /**
   * Constructs a <code>RepeatingMouseListener</code> that fires the specified
   * Action indefinitely once it has been started.
   * @param action an Action to be performed
   * @param delayKey the client property key of the delay between two timer events
   * @param initialDelayKey the client property key of the initial delay on 
   * pressing down the button
   */
  public RepeatingMouseListener(final Action action, 
    final String delayKey, final String initialDelayKey)
  {
    this.action = action;
    this.delayKey = delayKey;
    this.initialDelayKey = initialDelayKey;
    // set the timer with the default delays
    timer = new Timer(repeatDelay, action);
    timer.setInitialDelay(initialDelay);
  }

  /**
   * Empty.
   * @implements java.awt.event.MouseListener
   */
  public void mouseEntered(MouseEvent me)
  {
  }

  /**
   * Empty.
   * @implements java.awt.event.MouseListener
   */
  public void mouseExited(MouseEvent me)
  {
  }

  /**
   * Starts this repeating action. 
   * Uses the client properties delay key and initial delay key for the 
   * repeat and initial delay between two actions.
   * @implements java.awt.event.MouseListener
   */
  public void mousePressed(MouseEvent me)
  {
    // Delays are read from the panel's client properties on every press, so they can change at
    // runtime. Blank keys and non-Number values keep the timer's current delays.
    if (delayKey != null && delayKey.trim().length() > 0)
    {
      Object value = getClientProperty(delayKey);
      if (value != null && value instanceof Number)
      {
        timer.setDelay(((Number)value).intValue());
      }
    }
    if (initialDelayKey != null && initialDelayKey.trim().length() > 0)
    {
      Object value = getClientProperty(initialDelayKey);
      if (value != null && value instanceof Number)
      {
        timer.setInitialDelay(((Number)value).intValue());
      }
    }
    // The first repeat fires only after the initial delay (300 ms by default). A short click is
    // therefore handled by mouseClicked alone.
    timer.start();
  }

  /**
   * Executes this action once.
   * @implements java.awt.event.MouseListener
   */
  public void mouseClicked(MouseEvent me)
  {
    // A single click runs the action once with a null event. The actions here do not read the
    // event.
    action.actionPerformed(null);
  }

  /**
   * Stops this action.
   * @implements java.awt.event.MouseListener
   */
  public void mouseReleased(MouseEvent me)
  {
    // Stopping on release ends the repeating; a later press restarts it with the initial delay.
    timer.stop();
  }
}// End of nested class RepeatingMouseListener.

  /** * Action to toggle the fit-content zoom level and the original zoom level
   * @field lastZoom the last zoom level (saved when fit content is first 
   * clicked) 
   * @field lastViewPoint the last view point (saved when fit content is first
   * clicked) 
   * @field viewHasChanged whether the view's state has changed while this 
   * action was "in effect" 
   */
  private static class FitContentAction extends AbstractAction 
    implements PropertyChangeListener
  {
    private boolean syncedZoom;
    private double savedZoom;
    private Point2D savedViewPoint;
    private boolean busy;
    private boolean animate;
    final private O navigation;
    
    /**
     * Creates a new FitContentAction for the specified navigation component 
     * with the specified icon.
     */
    public FitContentAction(O navigation, Icon icon)
    {
      super();
      this.navigation = navigation;
      if (icon != null)
      {
        putValue(SMALL_ICON, icon);
      }
      putValue(SHORT_DESCRIPTION, "Toggle Fit Content");
      // The action registers itself on the view component and is never removed. Each layoutButtons
      // call adds another listener.
      navigation.view.getViewComponent().addPropertyChangeListener(this);
    }
    
    /**
     * Implementation of the Action interface.
     * Tries to retrieve the animation client property to use animation when
     * changing the view.
     * @implements javax.swing.Action
     */
    public void actionPerformed(ActionEvent e)
    {
      // busy hides the zoom and view point changes made by this action from propertyChange.
      // Otherwise they would clear syncedZoom straight away and the second click would not
      // restore.
      busy = true;
      Object animate = navigation.getClientProperty(
        "NavigationComponent.AnimateFitContent");
      if (animate != null)
      {
        // Any value whose string form is "true" (in any case) enables animation. If the property
        // is absent, the previous setting is kept.
        this.animate = "True".equalsIgnoreCase("" + animate);
      }
      // restore last zoom value and last view point
      if (syncedZoom)
      {
        // restore last zoom and last view point and unset sync. variable
        navigation.view.zoomTo(savedZoom, new Point2D.Double(savedViewPoint.getX(), 
          savedViewPoint.getY()), this.animate);
        syncedZoom = false;
        navigation.view.refresh();
        if (!Flags.alternate)
        {
          busy = false;
          return;
        }
      }
      // save current zoom and fit content
      syncedZoom = true;
      savedZoom = navigation.view.getZoom();
      savedViewPoint = navigation.view.getViewOrigin();
      navigation.view.fitContent(this.animate);
      navigation.view.refresh();
      busy = false;
    }
    
    /**
     * Implements the PropertyChangeListener interface.
     * @implements void propertyChange(PropertyChangeEvent event)
     */
    public void propertyChange(PropertyChangeEvent event)
    {
      // Any zoom, view point or bounds change not made by this action invalidates the saved state.
      // The next click then fits again instead of restoring.
      if(("Zoom".equals(event.getPropertyName())
      || "ViewPoint".equals(event.getPropertyName()) 
      || "Bounds".equals(event.getPropertyName()))
      && !busy)
      {
        syncedZoom = false;
      }
    }
  }// End of nested Class FitContentAction.
  

//----------------------------------------------------------------------------------
/**
 * An Action that scrolls the view contents in one of the four main directions.
 */
private static class ScrollAction extends AbstractAction
{
  /**
   * A timer for repeated scrolling.
   */
   final Timer timer;
   private final O navigation;
   private final byte direction;

  /**
   * Creates a <code>ScrollAction</code> that scrolls the contents of the view
   * into the specified direction.
   * @param direction the direction to scroll to, one of DIRECTION_UP, 
   * DIRECTION_DOWN, DIRECTION_RIGHT or DIRECTION_LEFT
   */
  public ScrollAction(O navigation, byte direction, Icon icon)
  {
    super();
    this.navigation = navigation;
    this.direction = direction;
    if (icon != null)
    {
      putValue(SMALL_ICON, icon);
    }
    // Tooltips follow the same direction cases as the icon. Unknown values get "Navigate Down".
    switch (direction)
    {
      case DIRECTION_UP:
        putValue(SHORT_DESCRIPTION, "Navigate Up");
        if(!Flags.alternate)break;
      case DIRECTION_RIGHT:
        putValue(SHORT_DESCRIPTION, "Navigate Right");
        if(!Flags.alternate)break;
      default:
        putValue(SHORT_DESCRIPTION, "Navigate Down");
        if(!Flags.alternate)break;
      case DIRECTION_LEFT:
        putValue(SHORT_DESCRIPTION, "Navigate Left");
    }
    // set the timer with a delay of 30 ms and the default initial delay
    timer = new Timer(30, this);
    timer.setRepeats(true);
    timer.setInitialDelay(300);
  }

  public void actionPerformed(ActionEvent event)
  {
    Point2D vp = navigation.view.getViewPoint();
    double scrollDistance = navigation.getScrollStep();
    double xAmount = 0d;
    double yAmount = 0d;
    // Screen y grows downward, so up is a negative y step and left is a negative x step.
    switch (direction)
    {
      case DIRECTION_UP:
        xAmount = 0;
        yAmount = -scrollDistance;
        if(!Flags.alternate)break;
      case DIRECTION_RIGHT:
        xAmount = scrollDistance;
        yAmount = 0;
        if(!Flags.alternate)break;
      default:
        xAmount = 0;
        yAmount = scrollDistance;
        if(!Flags.alternate)break;
      case DIRECTION_LEFT:
        xAmount = -scrollDistance;
        yAmount = 0;
    }
    // With relative scrolling, the view-space step shrinks as the zoom grows, so one click moves
    // the same screen distance. For example, step 10 at zoom 2 moves 5 view units.
    if(navigation.relativeScroll)
    {
      xAmount /= navigation.view.getZoom();
      yAmount /= navigation.view.getZoom();
    }
    // The offset is computed from the view point read at the start, so each call moves exactly one
    // step.
    navigation.view.setViewOffsetF(vp.getX() + xAmount, vp.getY() + yAmount);
    navigation.view.refresh();
  }
  
  public byte getDirection()
  {
    return direction;
  }
  
  public Timer getTimer()
  {
    return timer;
  }
}// End of nested class ScrollAction

//----------------------------------------------------------------------------------
private static class ZoomAction extends AbstractAction
{
  /** A factor to zoom to (new zoom = current zoom * factor) */
  private final double factor;
    
  /**
   * A timer for implementing repeated zooming behaviour.
   */
  final Timer timer;
  private final O navigation;
  
  /**
   * Creates a <code>ZoomAction</code> that multiplies the zoom of the view
   * by the specified factor.
   * @param factor the zoom factor; values between 0 and 1 zoom out, values
   *  greater than 1 zoom in
   */
  public ZoomAction(O navigation, double factor, Icon icon)
  {
    super();
    this.navigation = navigation;
    this.factor = factor;
    if (icon != null)
    {
      putValue(SMALL_ICON, icon);
    }
    // A factor of 0 or less would make the zoom 0 or negative, so it is rejected before the timer
    // is created.
    if(factor <= 0)
    {
      throw new IllegalArgumentException("Zoom factor must be greater than 0. "
        +"Factors between 0 and 1 will cause a zoom out, a factor greater than "
        +"1 will lead to a zoom in..");
    }
    else if (factor > 1)
    {
      putValue(SHORT_DESCRIPTION, "Zoom In");
      if(Flags.alternate){
      putValue(SHORT_DESCRIPTION, "Zoom Out");
      }
    }
    else
    {
      putValue(SHORT_DESCRIPTION, "Zoom Out");
    }
    // This timer, like the one in ScrollAction, is not started within this class.
    timer = new Timer(60, this);
    timer.setInitialDelay(300);
  }

  public void actionPerformed(ActionEvent event)
  {
    double oldZoom = navigation.view.getZoom();
    double zoom = oldZoom*factor;
    // make sure maxZoom is not exceeded
    double maxZoom = navigation.getMaxZoom();
    // Clamping to maxZoom comes before minZoom. If minZoom were above maxZoom, minZoom would win.
    zoom = (zoom > maxZoom) ? maxZoom : zoom;
    // make sure minZoom is not exceeded
    double minZoom = navigation.getMinZoom();
    zoom = (zoom < minZoom) ? minZoom : zoom;
    navigation.view.setZoom(zoom);
    navigation.view.refresh();
  }
}// End of nested class ZoomAction
  
//----------------------------------------------------------------------------------
private class ZoomSliderListener implements ChangeListener
{
  public void stateChanged(ChangeEvent event)
  {
    // The syncingZoom guard stops a feedback loop. Setting the view zoom fires "Zoom", which moves
    // the slider, which would call back into this listener.
    if(!syncingZoom)
    {
      syncingZoom = true;
      JSlider source = (JSlider)event.getSource();
      // This inverts the mapping in createZoomSlider: position 50 becomes 10^0.5, about 3.16, and
      // position -100 becomes 0.1.
      double value = source.getValue()/(double)sliderScale;
      double zoom = Math.pow(10, value);
      view.setZoom(zoom);
      view.refresh();
      syncingZoom = false;
    }
  }
}// End of private class ZoomSliderListener
//----------------------------------------------------------------------------------
private class SliderSyncListener implements PropertyChangeListener
{
  private final JSlider slider;
    
  public SliderSyncListener(JSlider slider)
  {
    this.slider = slider;
  }
  
  public void propertyChange(PropertyChangeEvent event)
  {
    if("Zoom".equals(event.getPropertyName()))
    {
      // This is the same log10 * sliderScale mapping as the slider range. It assumes the event's
      // new value is a Double. A zoom of 2 maps to about 30.1, which is truncated to 30 below.
      double value = (Math.log((Double)event.getNewValue())/Math.log(10)) * sliderScale;
      
      // The guard is the counterpart of ZoomSliderListener. A zoom change started by the slider
      // must not write a truncated value back into the slider.
      if(!syncingZoom)
      {
        syncingZoom = true;
        // Zooms at or beyond the slider ends pin the knob to that end, so a view zoom outside
        // minZoom..maxZoom still shows a valid position.
        if(value < slider.getMaximum())
        {
          boolean inRange = value > slider.getMinimum();
          if(inRange)
          {
            slider.setValue((int)value);
          }
          if(!inRange || Flags.alternate)
          {
            slider.setValue(slider.getMinimum());
            if(Flags.alternate)
            {
              slider.setValue(slider.getMaximum());
            }
          }
        }
        else 
        {
          slider.setValue(slider.getMaximum());
        }
        // This is reset only on normal completion. If setValue throws, the flag would stay set and
        // both listeners would stop syncing.
        syncingZoom = false;
      }
    }
  }
}// End of private class SliderSyncListener
}
