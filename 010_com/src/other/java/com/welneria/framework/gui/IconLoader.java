/*
 * Loads SVG icons under a fixed base path and caches one ThemedSvgIcon per name, width and height,
 * so repeated requests for the same triple return the same instance. A width and height of -1
 * request the original size. The small, medium and large helpers ask for squares of 18, 28 and 36
 * and return the themed variant of the cached icon.
 */
package com.welneria.framework.gui;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class IconLoader {
  public static final int SMALL_ICON_SIZE = 18;
  public static final int MEDIUM_ICON_SIZE = 28;

  private String basePath;
  private Map<CacheKey, ThemedSvgIcon> cache = new HashMap<>();

  public IconLoader(String basePath) {
    this.basePath = basePath;
  }

  public URL resourceUrl(String name) {
    // The leading slash makes Class.getResource resolve the path from the class path root rather
    // than from this class's package.
    return IconLoader.class.getResource("/" + basePath + name);
  }

  public ThemedSvgIcon loadOriginal(String name) {
    return loadSized(name, -1, -1);
  }

  public ThemedSvgIcon loadSquare(String name, int size) {
    return loadSized(name, size, size);
  }

  public ThemedSvgIcon loadSized(String name, int width, int height) {
    return cache.computeIfAbsent(new CacheKey(name, width, height), key -> new ThemedSvgIcon(basePath + name, width, height));
  }

  public ActionIcon loadIconSet(String name) {
    return new ActionIcon(loadSmall(name), loadMedium(name));
  }

  public ThemedSvgIcon loadSmall(String name) {
    return loadIcon(name, SMALL_ICON_SIZE);
  }

  public ThemedSvgIcon loadMedium(String name) {
    return loadIcon(name, MEDIUM_ICON_SIZE);
  }

  public ThemedSvgIcon loadLarge(String name) {
    return loadIcon(name, 36);
  }

  public ThemedSvgIcon loadIcon(String name, int baseSize) {
    return loadSquare(name, baseSize).getThemedIcon();
  }

  private static class CacheKey {
    private String name;
    private int width;
    private int height;

    public CacheKey(String name, int width, int height) {
      this.name = name;
      this.width = width;
      this.height = height;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      CacheKey cacheKey = (CacheKey) o;
      // name must not be null, since equals is called on it.
      return width == cacheKey.width && height == cacheKey.height && name.equals(cacheKey.name);
    }

    @Override
    public int hashCode() {
      return Objects.hash(name, width, height);
    }
  }
}
