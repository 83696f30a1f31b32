package com.belravan.afp;

/**
 * Each pen has a base 30 serial of the form MMM-SSS-SSS-CC, where M is the manufacturer, S the sequence and C a checksum.
 * <p>
 * 30 letter alphabet is ABCDEFGHJKMNPQRSTUWXYZ23456789.
 */
public class PenID {

  long id; // high 32 bits manufacturer, low 32 bits sequence

  public PenID() {
    id = 0;
  }

  public PenID(long penId) {
    id = penId;
  }

  /**
   * Build PenID object from a base 30 serial string of the form MMM-SSS-SSS-CC.
   * 
   * @param penSerial
   * @throws AFPException
   */
  public PenID(String penSerial) throws AFPException {
    String[] components = penSerial.split("-");

    if (components.length != 4) {
      throw new AFPException("Invalid pen serial format: " + penSerial);
    }

    // Lengths are checked here because fromBase30 accepts any length.
    if (components[0].length() != 3 || components[1].length() != 3 || components[2].length() != 3 || components[3].length() != 2) {
      throw new AFPException("Invalid pen serial format: " + penSerial);
    }

    id = 0;
    setManufacturer(fromBase30(components[0]));
    // SSS-SSS decodes to first * 27000 + second, at most 728999999, which fits in the low 32 bits.
    setSequence(fromBase30(components[1]) * 30 * 30 * 30 + fromBase30(components[2]));

    // test checksum
    int checksum = fromBase30(components[3]);
    // The checksum is not stored. It is recomputed as id % 877 over both manufacturer and
    // sequence, and it must match the decoded last group.
    if (getCheckSum() != checksum) {
      throw new AFPException("Invalid pen serial checksum: " + penSerial);
    }
  }

  static String base30Table = "ABCDEFGHJKMNPQRSTUWXYZ23456789"; // omits I, L, O, V, 0 and 1

  /**
   * Decode a string written in the base 30 alphabet. Does not check the string length.
   * 
   * @param serial
   * @return integer value by decoding the string
   */
  static int fromBase30(String serial) throws AFPException {
    int result = 0;

    for (int i = 0; i < serial.length(); i++) {
      // linear search
      int index = base30Table.indexOf(serial.charAt(i));
      if (index == -1) {
        throw new AFPException("Invalid character in pen serial: " + serial.charAt(i));
      }
      // Most significant digit first; an empty string yields 0.
      result = 30 * result + index;
    }

    return result;
  }

  /**
   * Writes exactly digits characters, padding with 'A' (digit 0) and dropping any higher digits.
   * value must be non-negative. Example: 123 with 2 digits is written as digits 4 and 3.
   */
  static String toBase30(int value, int digits) {
    String result = "";

    while (digits-- > 0) {
      result = base30Table.charAt(value % 30) + result;
      value /= 30;
    }

    return result;
  }

  /**
   * Always 0 to 876, so it fits in two base 30 digits (at most 899).
   */
  public int getCheckSum() {
    return (int) (id % 877);
  }

  public int getManufacturer() {
    return (int) (id >> 32);
  }

  public int getSequence() {
    return (int) (id & 0xffffffffL);
  }

  public void setManufacturer(int value) {
    // Keeps the low 32 bits as the sequence; setSequence likewise keeps the manufacturer.
    id = (((long) value) << 32) + getSequence();
  }

  public void setSequence(int value) {
    id = value + (((long) getManufacturer()) << 32);
  }

  public long getId() {
    return id;
  }

  public String getSerial() {
    return toString();
  }

  public String toString() {
    String manufactSerial = toBase30(getManufacturer(), 3);
    String sequenceSerial = toBase30(getSequence(), 6);
    String checksumSerial = toBase30(getCheckSum(), 2);

    return manufactSerial + "-" + sequenceSerial.substring(0, 3) + "-" + sequenceSerial.substring(3, 6) + "-" + checksumSerial;
  }
}
