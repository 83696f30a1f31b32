/*
 * Pairs a shape with a 64-bit region id and a Z value that is set to the id at construction.
 * Hashing and ordering use only the id, while equality also compares Z and the transparent flag,
 * and toString breaks the id into its fields through RegionID.
 */
package com.belravan.afp;

import com.belravan.util.RegionID;

public final class Region implements Comparable<Region> {

  Shape shape;
  private long id;
  private long Z;
  private boolean transparent;
  private String penletClassName;

  Region(Shape shape, long id) {
    this.shape = shape;
    this.id = id;
    this.Z = id;
  }

  public long getId() {
    return id;
  }

  /**
   * Keeps the shape's areaId in step with the region; Z keeps its construction value, and a
   * collection that already holds this region keeps it under the old id key.
   */
  public void setId(long id) {
    this.id = id;
    shape.areaId = id;
  }

  public long getZ() {
    return Z;
  }

  public boolean isTransparent() {
    return transparent;
  }

  public Shape getShape() {
    return shape;
  }

  public void setPenletClassName(String newPenletClassName) {
    this.penletClassName = newPenletClassName;
  }

  public String getPenletClassName() {
    return penletClassName;
  }

  /*
   * hashcode and equals ignore the shape
   * 
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    return (int) (id ^ (id >>> 32));
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof Region)) {
      return false;
    }
    Region r = (Region) obj;
    return r.id == this.id && r.getZ() == this.getZ() && r.isTransparent() == this.isTransparent();
  }

  /**
   * Ordering looks at id only, so two regions with the same id but different Z compare as 0 while
   * equals returns false.
   */
  public int compareTo(Region r) {
    if (id < r.id) {
      return -1;
    }
    else if (id > r.id) {
      return 1;
    }
    return 0;
  }

  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append("Region[id=0x").append(Long.toHexString(id));
    buf.append("(app=").append(RegionID.getAppInstanceId(id)).append(",region=").append(RegionID.getAppAreaId(id)).append(",bitmap=")
        .append(RegionID.isBitmapRegion(id) ? "yes" : "no").append(",strokes=").append(RegionID.isStoreStrokes(id) ? "yes" : "no").append(",Z=")
        .append(RegionID.getZOrder(id)).append(",-=").append(RegionID.isSubtractive(id) ? "yes" : "no").append(",*=")
        .append(RegionID.isOcclusive(id) ? "yes" : "no").append(')');
    buf.append(",Z=").append(getZ()).append(",o=").append(isTransparent() ? "yes" : "no").append(']');
    return buf.toString();
  }

}
