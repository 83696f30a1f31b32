package com.belravan.afp;

/**
 * Represents a chunk of the pattern stored in the seed pattern for Page Address dependent patterns.
 */
class PatternChunk implements Comparable<PatternChunk> {
  long startPA;
  int copies;

  public PatternChunk(long startPA, int copies) {
    this.startPA = startPA;
    this.copies = copies;
  }

  /**
   * Orders chunks by start address; the result is negative when this chunk starts before PA.
   */
  public int compareTo(long PA) {
    return Long.signum(startPA - PA);
  }

  @Override
  public int compareTo(PatternChunk o) {
    return compareTo(o.startPA);
  }

  /**
   * Returns the page offset of the given page address from the start of this {@link PatternChunk}.
   * 
   * @param PA
   * @return number of pages from the start of this chunk to <code>PA</code>
   */
  public long getOffset(long PA) {
    // Counts pages across the shelves and books of the segment. The result is negative when PA
    // precedes startPA. Example in segment 2189 (19872 pages per shelf, 108 per book): from
    // 0.2189.1.2.3 to 0.2189.2.0.5 is 19872 - 216 + 2 = 19658.
    if (PageAddress.getSegment(PA) != PageAddress.getSegment(startPA)) {
      throw new UnsupportedOperationException("page has to be in the same segment as the pattern chunk");
    }
    int shelfOffset = PageAddress.getShelf(PA) - PageAddress.getShelf(startPA);
    long offset = PageAddress.getPagesPerShelf(startPA) * shelfOffset;
    int bookOffset = PageAddress.getBook(PA) - PageAddress.getBook(startPA);
    offset += PageAddress.getPagesPerBook(startPA) * bookOffset;
    offset += PageAddress.getPage(PA) - PageAddress.getPage(startPA);
    return offset;
  }

  public boolean isSameSegment(long PA) {
    return PageAddress.getSegment(PA) == PageAddress.getSegment(startPA);
  }
}
