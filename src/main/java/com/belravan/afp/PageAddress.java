package com.belravan.afp;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A utility class to work with Page Addresses.
 * </p>
 * <p>
 * PageAddress object is intended to be lightweight, so there are a lot of static methods for working with them.
 * </p>
 * <p>
 * PageAddress object in no way expects caller to provide 5 digits. If it is impractical to work with 5 digit addresses, one can use only 4 and section will be assumed to be
 * 0.
 * </p>
 */
public class PageAddress {

  /**
   * Field layout from the high bit down: section 12 bits at 52, segment 12 bits at 40, shelf 16
   * bits at 24, book 12 bits at 12, page 12 bits at 0. Together they fill all 64 bits. Both arrays
   * are indexed by the constants below, so their order must match.
   */
  private static final long[] MASKS = { 0xfff, 0xfff, 0xffff, 0xfff, 0xfff };
  private static final int[] SHIFTS = { 52, 40, 24, 12, 0 };
  private static final int SECTION = 0;
  private static final int SEGMENT = 1;
  private static final int SHELF = 2;
  private static final int BOOK = 3;
  private static final int PAGE = 4;

  private long id;

  /**
   * Construct the PageAddress from the long Page Address value.
   * 
   * @param pageAddress
   */
  public PageAddress(long pageAddress) {
    id = pageAddress;
  }

  /**
   * Construct the PageAddress from the string representation of the page address.
   * 
   * @param addr
   */
  public PageAddress(String addr) {
    id = parse(addr);
  }

  /**
   * Attempt to construct the {@link PageInstance} object from this page address.
   */
  public PageInstance getPageInstance() {
    return getPageInstance(id);
  }

  public String toString() {
    return toString(id);
  }

  /**
   * -1 is the invalid marker returned by toPageAddress(String). Each field is shifted down and
   * then masked, so the sign extension of >> on the section bits is dropped. Example: (1L << 40) |
   * (3L << 12) | 7 prints "0.1.0.3.7".
   */
  public static String toString(long pageAddress) {
    if (pageAddress == -1) {
      return "<Invalid page address>";
    }

    return (((pageAddress >> SHIFTS[SECTION]) & MASKS[SECTION]) + "." + ((pageAddress >> SHIFTS[SEGMENT]) & MASKS[SEGMENT]) + "."
        + ((pageAddress >> SHIFTS[SHELF]) & MASKS[SHELF]) + "." + ((pageAddress >> SHIFTS[BOOK]) & MASKS[BOOK]) + "." + ((pageAddress >> SHIFTS[PAGE]) & MASKS[PAGE]));
  }

  /**
   * Section is always 0 here. Each value is masked to its field width first, so an out-of-range
   * value wraps instead of spilling into a neighbour: a book of 4097 is stored as 1.
   */
  public static long toPageAddress(int segment, int shelf, int book, int page) {
    return ((segment & MASKS[SEGMENT]) << SHIFTS[SEGMENT]) | ((shelf & MASKS[SHELF]) << SHIFTS[SHELF]) | ((book & MASKS[BOOK]) << SHIFTS[BOOK])
        | ((page & MASKS[PAGE]) << SHIFTS[PAGE]);
  }

  public static PageInstance getPageInstance(long pageAddress) {
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * Reads dot-separated decimal numbers from the right, so fewer than five parts fill page, book,
   * shelf and segment in that order: "3.4.5" gives shelf 3, book 4, page 5. Returns -1 for null,
   * for empty input, or for any part that is not a decimal number, including an empty part as in
   * "1..2". Parts beyond five are ignored.
   */
  public static long toPageAddress(String value) {
    if (value == null) {
      return -1;
    }

    if (value.length() == 0) {
      return -1;
    }

    long pa = 0;
    int end = value.length();
    int start = -1;

    // test against negative values to avoid infinite cycle on invalid input
    for (int i = 5; --i >= 0;) { // no more than 5 iterations (5 - b/c of section)
      start = value.lastIndexOf('.', end - 1);

      try {
        int val = Integer.parseInt(value.substring(start + 1, end));
        pa |= (val & MASKS[i]) << SHIFTS[i];
      }
      catch (NumberFormatException ex) {
        return -1;
      }

      if (start < 0) {
        return pa;
      }
      else {
        end = start;
      }
    }

    // only until there are no more parts
    if (start >= 0) {
      // more than 5 parts, the leading ones are ignored
    }

    return pa;
  }

  /**
   * Never negative, since the widest field (shelf, 16 bits) fits in an int.
   */
  private static int getComponent(long PA, int component) {
    return (int) ((PA >> SHIFTS[component]) & MASKS[component]);
  }

  public long getId() {
    return id;
  }

  protected static int getPage(long PA) {
    return getComponent(PA, PAGE);
  }

  protected static int getBook(long PA) {
    return getComponent(PA, BOOK);
  }

  protected static int getShelf(long PA) {
    return getComponent(PA, SHELF);
  }

  protected static int getSegment(long PA) {
    return getComponent(PA, SEGMENT);
  }

  int getPage() {
    return getComponent(id, PAGE);
  }

  int getBook() {
    return getComponent(id, BOOK);
  }

  int getShelf() {
    return getComponent(id, SHELF);
  }

  int getSegment() {
    return getComponent(id, SEGMENT);
  }

  static class SegmentDef {
    int segment;
    int width;
    int height;
    int pagesPerBook;
    int booksPerShelf;
    static final long SEGMENT_SIZE_BITS = 23;
    static final long SEGMENT_SIZE = (1L << SEGMENT_SIZE_BITS);

    SegmentDef(int segment, int width, int height, int pagesPerBook) {
      this.segment = segment;
      this.width = width;
      this.height = height;
      this.pagesPerBook = pagesPerBook;
      // booksPerShelf is 2^23 divided by pagesPerBook * width, rounded down, and is 0 when a
      // single book exceeds that. Example: segment 2189 gives 108 * 422 = 45576, and 8388608 /
      // 45576 = 184.
      long bookSize = pagesPerBook * width;
      booksPerShelf = (int) (SEGMENT_SIZE / bookSize);
    }

    SegmentDef(int segment, int pageSize, int pagesPerBook) {
      this(segment, pageSize, pageSize, pagesPerBook);
    }
  }

  /**
   * Shared by all callers and searched in list order by segment number.
   */
  static List<SegmentDef> segments = new ArrayList<SegmentDef>();
  static {
    segments.add(new SegmentDef(2189, 422, 108));
    segments.add(new SegmentDef(2191, 776, 108));
    segments.add(new SegmentDef(2193, 1465, 108));
    segments.add(new SegmentDef(2197, 2044, 108));
    segments.add(new SegmentDef(2201, 4031, 139));
    segments.add(new SegmentDef(2208, 1064, 108));
    segments.add(new SegmentDef(2207, 8192, 128)); // [8192x8192]
  }

  /**
   * Returns null for a segment that is not registered.
   */
  static SegmentDef getSegmentDef(long PA) {
    int segment = getSegment(PA);
    for (SegmentDef seg : segments) {
      if (seg.segment == segment) {
        return seg;
      }
    }
    return null;
  }

  /**
   * The first definition for a segment number wins. A later call with the same number is ignored,
   * including for the built-in segments.
   */
  static void addCustomSegment(int segment, int width, int height, int pagesPerBook) {
    for (SegmentDef seg : segments) {
      if (seg.segment == segment) {
        return;
      }
    }
    segments.add(new SegmentDef(segment, width, height, pagesPerBook));
  }

  /**
   * Return a number of pages per shelf belonging to the same segment as the Page Address given.
   * 
   * @param PA
   * @return a number of pages per shelf belonging to the same segment as the Page Address given.
   */
  public static long getPagesPerShelf(long PA) {
    // Multiplied as long; segment 2189 gives 184 * 108 = 19872.
    SegmentDef s = getSegmentDef(PA);
    if (s == null) {
      throw new UnsupportedOperationException("segment not found");
    }
    return (long) s.booksPerShelf * s.pagesPerBook;
  }

  /**
   * @param PA
   * @return a number of pages per book belonging to the same segment as the Page Address given.
   */
  public static int getPagesPerBook(long PA) {
    SegmentDef s = getSegmentDef(PA);
    if (s == null) {
      throw new UnsupportedOperationException("segment not found");
    }
    return s.pagesPerBook;
  }

  /**
   * @param PA
   * @return a number of books per shelf belonging to the same segment as the Page Address given.
   */
  public static int getBooksPerShelf(long PA) {
    SegmentDef s = getSegmentDef(PA);
    if (s == null) {
      throw new UnsupportedOperationException("segment not found");
    }
    return s.booksPerShelf;
  }

  /**
   * Parse the string representation of the page address.
   * 
   * @param s
   *          String to parse.
   * @return Page address.
   * @throws IllegalArgumentException
   */
  public static long parse(String s) {
    // Four parts map to segment.shelf.book.page with section 0, and five parts put section first.
    // Integer.decode accepts hex (0x1F) and octal parts, so "010" reads as 8. Anything else,
    // including a blank part, raises IllegalArgumentException.
    String[] parts = s.split("\\.");
    int start;
    if (parts.length == 4) {
      // assuming section is 0
      start = 1;
    }
    else if (parts.length == 5) {
      start = 0;
    }
    else {
      throw new IllegalArgumentException("Need 4 or 5 parts: " + parts.length);
    }

    long id = 0;

    // test against negative values to avoid infinite cycle on invalid input
    for (int i = parts.length; --i >= 0;) {
      // no more than 5 iterations
      try {
        // use decode function to allow for hex parameters
        int part = Integer.decode(parts[i]);
        // Adding start moves the part index so that part 0 of a four-part address lands on
        // SEGMENT.
        id |= (part & MASKS[i + start]) << SHIFTS[i + start];
      }
      catch (NumberFormatException ex) {
        throw new IllegalArgumentException(ex);
      }
    }

    return id;
  }

  /**
   * Move the page address by the offset of <code>offset</code> pages
   * 
   * @param offset
   *          Number of pages to move.
   */
  public void add(int offset) {
    // Carries page overflow into book and book overflow into shelf, using the segment's sizes.
    // Throws UnsupportedOperationException if the segment is not registered. The rebuilt address
    // has section 0. Example with 108 pages per book: page 100 plus 10 becomes page 2 of the next
    // book. A negative offset borrows from the book and shelf the same way.
    int segment = getSegment();
    int pagesPerBook = getPagesPerBook(id);
    int booksPerShelf = getBooksPerShelf(id);
    int shelf = getShelf();
    int book = getBook();
    int page = getPage();

    page += offset;
    book += Math.floorDiv(page, pagesPerBook);
    page = Math.floorMod(page, pagesPerBook);
    shelf += Math.floorDiv(book, booksPerShelf);
    book = Math.floorMod(book, booksPerShelf);

    id = toPageAddress(segment, shelf, book, page);
  }

}
