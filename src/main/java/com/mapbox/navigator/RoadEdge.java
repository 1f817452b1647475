/*
 * Immutable pairing of a GeoJSON Point offset with an optional Float accuracy, compared, hashed
 * and printed field by field.
 */
package com.mapbox.navigator;

import com.mapbox.bindgen.RecordUtils;
import com.mapbox.common.BaseMapboxInitializer;
import com.mapbox.geojson.Point;

import java.io.Serializable;
import java.util.Objects;

public class RoadEdge implements Serializable {
  private final Point offset;
  /**
   * Boxed, so it may be null; equals and hashCode go through Objects helpers that accept null.
   */
  private final Float accuracy;

  static {
    BaseMapboxInitializer.init(MapboxNavigationNativeInitializerImpl.class);
  }

  public RoadEdge(Point offset, Float accuracy) {
    this.offset = offset;
    this.accuracy = accuracy;
  }

  public Point getOffset() {
    return offset;
  }

  public Float getAccuracy() {
    return accuracy;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RoadEdge that = (RoadEdge) o;
    boolean equal = true;
    // Delegates to Point.equals, and two null offsets count as equal.
    equal = equal && Objects.equals(offset, that.offset);
    equal = equal && Objects.equals(accuracy, that.accuracy);
    return equal;
  }

  @Override
  public int hashCode() {
    // Null fields hash without error, in line with the null handling in equals.
    return Objects.hash(offset, accuracy);
  }

  @Override
  public String toString() {
    return
      "[offset: " + RecordUtils.fieldToString(offset) + ", " +
      "accuracy: " + RecordUtils.fieldToString(accuracy) + "]";
  }
}
