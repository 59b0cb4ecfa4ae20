package com.welneria.obf.graph.io.gml;

public final class KeyInfo
{
	  private String id;
	  private String target;
	  private int index;

	  public KeyInfo(String id, String target)
	  {
	      this(id, target, -1);
	  }

	  public KeyInfo(String id, String target, int index)
	  {
	      this.id = id;
	      this.target = target;
	      this.index = index;
	  }

	  public String getId()
	  {
	      return id;
	  }

	  public String getTarget()
	  {
	      return target;
	  }

	  /**
	   * Returns the index of the key declaration. A negative
	   * value indicates a missing index.
	   */
	  public int getIndex()
	  {
	      return index;
	  }
}
