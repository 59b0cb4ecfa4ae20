package app.geom;

/**
 * An immutable width and height pair in two dimensions.
 */
public class Size {
  public final double width;

  public final double height;

  public Size(double width, double height) {
    this.width = width;
    this.height = height;
  }

  public final double getWidth() {
    return width;
  }

  public final double getHeight() {
    return height;
  }

  public String toString() {
    return "(" + width + ", " + height + ")";
  }

  public int hashCode() {
    long v = Double.doubleToLongBits(width) * 31 + Double.doubleToLongBits(height);
    return (int) (v ^ v >>> 32);
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof Size))
      return false;
    Size other = (Size) obj;
    return other.width == width && other.height == height;
  }

  /**
   * Orders by width, then by height; a non-Size argument throws ClassCastException.
   */
  public int compareTo(Object obj) {
    Size other = (Size) obj;
    if (width != other.width)
      return width < other.width ? -1 : 1;
    if (height != other.height)
      return height < other.height ? -1 : 1;
    return 0;
  }
}
