/*
 * Describes one template page of a document: its size, its pattern and hidden flags, and the base
 * path plus the two file names from which its regions and graphics are read. Region and graphics
 * collections are created on first request and cached, while property collections are read again
 * on every call. The page number is not stored but found from the template's position in the
 * owning document's template list.
 */
package com.belravan.afp;

import java.util.Collection;

/**
 * Page templates represent areas describing the content of AFP objects.
 */
public final class PageTemplate {

  private RegionCollection rc;
  private GraphicsCollection gc;
  private PropertyCollection pc;

  /**
   * Owning document; supplies the template list for getPageNumber and the input streams used to
   * read region and property files.
   */
  protected Document doc;
  /**
   * Tells where to look for the areas file as well as the graphics file.
   */
  String basePath;
  String areasFile;
  String gfxFile;
  int width;
  int height;
  boolean hasPattern;
  boolean hidden;

  /**
   * Create a page template object.
   * 
   * @param doc
   * @param basePath
   * @param areasFile
   * @param gfxFile
   * @param width
   * @param height
   * @param hasPattern
   * @param hidden
   */
  public PageTemplate(Document doc, String basePath, String areasFile, String gfxFile, int width, int height, boolean hasPattern, boolean hidden) {
    this.doc = doc;
    this.basePath = basePath;
    this.areasFile = areasFile;
    this.gfxFile = gfxFile;
    this.width = width;
    this.height = height;
    this.hasPattern = hasPattern;
    this.hidden = hidden;
  }

  void save() {
  }

  /**
   * If loading throws, rc stays null and the next call tries to read the areas file again.
   */
  public Collection<Region> getRegions() {
    if (rc == null) {
      rc = new RegionCollection(this);
    }
    return rc;
  }

  public Collection<GraphicsElement> getGraphicsElements() {
    if (gc == null) {
      gc = new GraphicsCollection(this);
    }
    return gc;
  }

  public Region addRectangleRegion(int x, int y, int width, int height, long id) {
    throw new UnsupportedOperationException("not implemented");
  }

  public GraphicsElement addImageElement(long id, float x, float y, float width, float height, int page, String path) {
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * Reads a fresh collection from basePath/page.<suffix> on each call; nothing is cached.
   */
  public Collection<Property> getProperties(String suffix) {
    return new PropertyCollection(this, suffix);
  }

  public String getProperty(String name, long regionId) {
    throw new UnsupportedOperationException("not implemented");
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /**
   * indexOf compares by identity here, so the result is -1 when this template is not in the
   * document's list.
   */
  public int getPageNumber() {
    return doc.pageTemplates.indexOf(this);
  }

  public boolean isLocked() {
    return false;
  }

  public boolean hasPattern() {
    return hasPattern;
  }

  public boolean isHidden() {
    return hidden;
  }

  public String getBasePath() {
    return basePath;
  }

  public String getRegionFileName() {
    return areasFile;
  }

  public String getGfxFileName() {
    return gfxFile;
  }

  public String getRegionFilePath() {
    return basePath + "/" + areasFile;
  }

  public String getGfxFilePath() {
    return basePath + "/" + gfxFile;
  }

  public String toString() {
    return "PageTemplate[page=" + getPageNumber() + ",width=" + getWidth() + ",height=" + getHeight() + (isLocked() ? ",Locked" : ",Not Locked")
        + (hasPattern() ? ",Patterned" : ",No Pattern") + (isHidden() ? ",Hidden" : ",Not Hidden") + ",path=" + getBasePath() + "]";
  }

}
