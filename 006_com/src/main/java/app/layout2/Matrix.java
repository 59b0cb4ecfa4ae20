/*
 * Eight shared 2x2 matrices, each with its row and column vectors cached at construction and its
 * inverse wired up in the static block. multiply forms the four row-by-column dot products and
 * looks the result up among the shared instances through findMatrix. It never allocates a new
 * matrix and throws if the product is not one of them.
 */
package app.layout2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *  One of the eight 2x2 matrices that map the coordinate axes onto each other.
 */
public class Matrix
{
  /** top-left, top-right, bottom-left, and bottom-right values, at [0][0], etc. */
  private final double[][] values = new double[2][2];

  private Matrix inverse;
  private Vector2[] columnVectors, rowVectors;

  // specific values
  public static final Matrix identity = new Matrix(1, 0, 0, 1);
  public static final Matrix rotate90 = new Matrix(0, -1, 1, 0);
  public static final Matrix rotate180 = new Matrix(-1, 0, 0, -1);
  public static final Matrix rotate270 = new Matrix(0, 1, -1, 0);
  public static final Matrix flipY = new Matrix(1, 0, 0, -1);
  public static final Matrix flipX = new Matrix(-1, 0, 0, 1);
  public static final Matrix reflectDiagonal = new Matrix(0, -1, -1, 0);
  public static final Matrix reflectAntiDiagonal = new Matrix(0, 1, 1, 0);
  
  static {
    // Runs after the eight constants above, so none of the entries is null; all is assigned here
    // even though it is declared below.
    List lst = new ArrayList(10);
    lst.add(identity);
    lst.add(rotate90);
    lst.add(rotate180);
    lst.add(rotate270);
    lst.add(flipY);
    lst.add(flipX);
    lst.add(reflectDiagonal);
    lst.add(reflectAntiDiagonal);
    all = Collections.unmodifiableList(lst); 

    // Each inverse is one of the eight: the rotations by 90 and 270 swap, and every other matrix
    // is its own inverse. A matrix built elsewhere with the package constructor keeps a null
    // inverse.
    identity.inverse = identity;
    rotate90.inverse = rotate270;
    rotate270.inverse = rotate90;
    rotate180.inverse = rotate180;
    flipX.inverse = flipX;
    flipY.inverse = flipY;
    reflectAntiDiagonal.inverse = reflectAntiDiagonal;
    reflectDiagonal.inverse = reflectDiagonal;
  }

  public static final List all; // of Matrix

  private static Matrix findMatrix(double m00, double m01, double m10, double m11)
  {
    Matrix m;
    for(int i = 0; i < all.size(); ++i)
    {
      m = (Matrix) all.get(i);
      // Exact comparison works because entries are 0, 1 or -1 and their dot products are exact;
      // -0.0 == 0.0 is true, so signed zeros still match.
      if(m.get(0, 0) == m00 && m.get(1, 0) == m10 && m.get(0, 1) == m01 && m.get(1, 1) == m11)
        return m;
    }
    throw new IllegalArgumentException("No matrix found for the values "
        + m00 + ' ' + m01 + ' ' + m10 + ' ' + m11);
  }

  Matrix(double m00, double m01, double m10, double m11)
  {
    values[0][0] = m00;
    values[0][1] = m01;
    values[1][0] = m10;
    values[1][1] = m11;
    columnVectors = new Vector2[]
            {Vector2.of(new double[]{values[0][0], values[1][0]}),
             Vector2.of(new double[]{values[0][1], values[1][1]})};
    rowVectors = new Vector2[]
            {Vector2.of(values[0]),  Vector2.of(values[1])};
  }

  double get(int row, int col)
  {
    return values[row][col];
  }

  Vector2 getRow(int r)
  {
    return rowVectors[r];
  }

  Vector2 getColumn(int r)
  {
    return columnVectors[r];
  }

  public Matrix multiply(Matrix other)
  {
    // Example: rotate90 times rotate90 takes row (0, -1) against columns (0, 1) and (-1, 0),
    // giving -1 and 0, then row (1, 0) gives 0 and -1, which finds rotate180.
    return findMatrix(
      getRow(0).dot(other.getColumn(0)), getRow(0).dot(other.getColumn(1)),
      getRow(1).dot(other.getColumn(0)), getRow(1).dot(other.getColumn(1)));
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer("Matrix:\n");
    for(int i = 0; i < values.length; ++i)
    {
      double[] row = values[i];
      sb.append(i).append(": ");
      for(int j = 0; j < row.length; ++j)
        sb.append(row[j]).append(' ');
      sb.append('\n');
    }
    return sb.toString();
  }

  Matrix getInverse()
  {
    return inverse;
  }

  public boolean isEqualTo(Matrix other)
  {
    return rowVectors[0].isEqualTo(other.rowVectors[0]) &&
           rowVectors[1].isEqualTo(other.rowVectors[1]);
  }

  static Matrix inverseOf(Matrix m)
  { return m.inverse; }
}
