/*
 * Immutable value record holding nine float readings of a raw GNSS fix: latitude, longitude,
 * altitude, bearing, speed and four accuracy figures. The constructor sets every value once and
 * the getters only read them back. equals compares all fields through PartialEq.compare, hashCode
 * hashes the same nine fields, and toString prints them in declaration order. The static block
 * ties loading of this class to the navigation native initializer.
 */
package com.mapbox.navigator;

import com.mapbox.bindgen.PartialEq;
import com.mapbox.bindgen.RecordUtils;
import com.mapbox.common.BaseMapboxInitializer;

import java.io.Serializable;
import java.util.Objects;

public class RawGnssLocation implements Serializable {
  private final float altitude;
  private final float bearing;
  private final float speed;
  private final float latitude;
  private final float longitude;
  private final float bearingAccuracy;
  private final float speedAccuracy;
  private final float horizontalAccuracy;
  private final float verticalAccuracy;

  static {
    // Runs once when the class is first initialized, so this call always comes before any
    // constructor or getter use.
    BaseMapboxInitializer.init(MapboxNavigationNativeInitializerImpl.class);
  }

  /**
   * Stores the arguments as given, with no range or NaN checks, so each caller is responsible for
   * validating its values.
   */
  public RawGnssLocation(
    float altitude,
    float bearing,
    float speed,
    float latitude,
    float longitude,
    float bearingAccuracy,
    float speedAccuracy,
    float horizontalAccuracy,
    float verticalAccuracy
  ) {
    this.altitude = altitude;
    this.bearing = bearing;
    this.speed = speed;
    this.latitude = latitude;
    this.longitude = longitude;
    this.bearingAccuracy = bearingAccuracy;
    this.speedAccuracy = speedAccuracy;
    this.horizontalAccuracy = horizontalAccuracy;
    this.verticalAccuracy = verticalAccuracy;
  }

  public float getAltitude() {
    return altitude;
  }

  public float getBearing() {
    return bearing;
  }

  public float getSpeed() {
    return speed;
  }

  public float getLatitude() {
    return latitude;
  }

  public float getLongitude() {
    return longitude;
  }

  public float getBearingAccuracy() {
    return bearingAccuracy;
  }

  public float getSpeedAccuracy() {
    return speedAccuracy;
  }

  public float getHorizontalAccuracy() {
    return horizontalAccuracy;
  }

  public float getVerticalAccuracy() {
    return verticalAccuracy;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
    // RawGnssLocation, and vice versa.
    if (o == null || getClass() != o.getClass()) return false;
    RawGnssLocation that = (RawGnssLocation) o;
    // Each step short-circuits on the first mismatch, comparing fields in declaration order from
    // altitude to verticalAccuracy.
    boolean equal = true;
    equal = equal && PartialEq.compare(altitude, that.altitude);
    equal = equal && PartialEq.compare(bearing, that.bearing);
    equal = equal && PartialEq.compare(speed, that.speed);
    equal = equal && PartialEq.compare(latitude, that.latitude);
    equal = equal && PartialEq.compare(longitude, that.longitude);
    equal = equal && PartialEq.compare(bearingAccuracy, that.bearingAccuracy);
    equal = equal && PartialEq.compare(speedAccuracy, that.speedAccuracy);
    equal = equal && PartialEq.compare(horizontalAccuracy, that.horizontalAccuracy);
    equal = equal && PartialEq.compare(verticalAccuracy, that.verticalAccuracy);
    return equal;
  }

  @Override
  public int hashCode() {
    // Objects.hash boxes each float into a Float and combines their hashes in the same order that
    // equals compares the fields.
    return Objects.hash(altitude, bearing, speed, latitude, longitude, bearingAccuracy, speedAccuracy, horizontalAccuracy, verticalAccuracy);
  }

  @Override
  public String toString() {
    // Renders the fields in declaration order inside square brackets, each formatted by
    // RecordUtils.fieldToString and separated by a comma.
    return
      "[altitude: " + RecordUtils.fieldToString(altitude) + ", " +
      "bearing: " + RecordUtils.fieldToString(bearing) + ", " +
      "speed: " + RecordUtils.fieldToString(speed) + ", " +
      "latitude: " + RecordUtils.fieldToString(latitude) + ", " +
      "longitude: " + RecordUtils.fieldToString(longitude) + ", " +
      "bearingAccuracy: " + RecordUtils.fieldToString(bearingAccuracy) + ", " +
      "speedAccuracy: " + RecordUtils.fieldToString(speedAccuracy) + ", " +
      "horizontalAccuracy: " + RecordUtils.fieldToString(horizontalAccuracy) + ", " +
      "verticalAccuracy: " + RecordUtils.fieldToString(verticalAccuracy) + "]";
  }
}
