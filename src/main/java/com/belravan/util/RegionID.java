package com.belravan.util;

/**
 * Decodes the 64-bit region id of an areas file, written there as "0xHIGH:LOW".
 * <p>
 * Bits 32-63 (the HIGH half) hold the app instance id, bits 0-15 the app area id and bits 16-23 the
 * Z order. Bit 24 marks a bitmap region, bit 25 store strokes, bit 26 subtractive and bit 27
 * occlusive.
 */
public final class RegionID {

  public static int getAppInstanceId(long id) {
    return (int) (id >>> 32);
  }

  public static int getAppAreaId(long id) {
    return (int) (id & 0xffff);
  }

  public static int getZOrder(long id) {
    return (int) ((id >> 16) & 0xff);
  }

  public static boolean isBitmapRegion(long id) {
    return (id & (1L << 24)) != 0;
  }

  public static boolean isStoreStrokes(long id) {
    return (id & (1L << 25)) != 0;
  }

  public static boolean isSubtractive(long id) {
    return (id & (1L << 26)) != 0;
  }

  public static boolean isOcclusive(long id) {
    return (id & (1L << 27)) != 0;
  }

}
