package com.belravan.afp;

import java.util.ArrayList;
import java.util.List;

/**
 * Outline of one area of an areas file: the shape type named there, the area id and the
 * coordinates in the order they were added.
 */
public final class Shape {

  String type;
  /**
   * Region.setId keeps this in step with the region id.
   */
  long areaId;
  /**
   * Each entry holds {x, y}.
   */
  List<int[]> coordinates = new ArrayList<int[]>();

  private Shape(String type, long areaId) {
    this.type = type;
    this.areaId = areaId;
  }

  static Shape create(String type, long areaId) {
    return new Shape(type, areaId);
  }

  void addCoordinate(int x, int y) {
    coordinates.add(new int[] { x, y });
  }

}
