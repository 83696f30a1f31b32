package com.belravan.afp;

import java.util.Objects;

/**
 * Simple property class. Constant once created.
 * <p>
 * Property objects can be either persistent (belong to a page template) or transient, so you need to check {@link #getId()} to see whether this object is persistent or
 * not.
 */
public final class Property {

  private String value;
  /**
   * Stays 0 for transient objects.
   */
  private long id;

  /**
   * Transient object constructor.
   * 
   * @param value
   */
  public Property(String value) {
    this.value = value;
  }

  /**
   * Persistent object constructor.
   * 
   * @param id
   * @param value
   */
  public Property(long id, String value) {
    this.id = id;
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public long getId() {
    return id;
  }

  public boolean equals(Object obj) {
    // Compares values only, so a persistent property and a transient one with the same text are
    // equal.
    return obj instanceof Property && ((Property) obj).value.equals(value);
  }

  public int hashCode() {
    return Objects.hashCode(value);
  }

  public String toString() {
    return "Property[" + value + "]";
  }

}
