/*
 * Represents one page as a holder of region and graphics collections, with accessors for its page
 * and copy numbers, page address and region and graphics file names; the region collection is the
 * only member built on demand and cached in a field.
 */
package com.belravan.afp;

import java.util.Collection;

public final class PageInstance {

  private RegionCollection rc;
  private GraphicsCollection gc;

  void save() {
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * Builds the region collection on the first call and returns that same object on later calls, so
   * changes made through it persist for this instance.
   */
  public Collection<Region> getRegions() {
    if (rc == null) {
      rc = new RegionCollection(this);
    }
    return rc;
  }

  public Collection<GraphicsElement> getGraphicsElements(boolean create) {
    throw new UnsupportedOperationException("not implemented");
  }

  public GraphicsElement addImageElement(long id, float x, float y, float width, float height, int page, String path) {
    throw new UnsupportedOperationException("not implemented");
  }

  public Collection<Property> getProperties(String suffix) {
    throw new UnsupportedOperationException("not implemented");
  }

  public String getProperty(String name, long regionId) {
    throw new UnsupportedOperationException("not implemented");
  }

  public int getPageNumber() {
    throw new UnsupportedOperationException("not implemented");
  }

  public int getCopyNumber() {
    throw new UnsupportedOperationException("not implemented");
  }

  public long getPageAddress() {
    throw new UnsupportedOperationException("not implemented");
  }

  public String getRegionFileName() {
    throw new UnsupportedOperationException("not implemented");
  }

  public String getGfxFileName() {
    throw new UnsupportedOperationException("not implemented");
  }

  public String toString() {
    return "PageInstance[page=" + getPageNumber() + ",copy=" + getCopyNumber() + "]";
  }

}
