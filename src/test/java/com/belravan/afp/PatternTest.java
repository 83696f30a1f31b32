package com.belravan.afp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatternTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Templates 0 and 2 carry the pattern, so one copy spans two pattern pages.
   */
  static final String DOC = "<document>"
      + "<page basepath=\"p0\" areasfile_ref=\"a\" gfxfile_ref=\"g\" width=\"1\" height=\"1\" haspattern=\"1\" hidden=\"0\"/>"
      + "<page basepath=\"p1\" areasfile_ref=\"a\" gfxfile_ref=\"g\" width=\"1\" height=\"1\" haspattern=\"0\" hidden=\"0\"/>"
      + "<page basepath=\"p2\" areasfile_ref=\"a\" gfxfile_ref=\"g\" width=\"1\" height=\"1\" haspattern=\"1\" hidden=\"0\"/>"
      + "</document>";

  static String pattern(String firstStart, String secondStart) {
    return "<pattern><item copies=\"10\" start_pa=\"" + firstStart + "\" file=\"pattern0\"/>"
        + "<item copies=\"5\" start_pa=\"" + secondStart + "\" file=\"pattern1\"/></pattern>";
  }

  @Test
  public void mapsAddressesThroughThePatternPool() throws IOException {
    Document doc = new Document(AfdFiles.write(tmp, "main.document", DOC, "main.pattern", pattern("2189.0.0.0", "2189.0.1.0")));
    assertEquals(2, doc.getPatternPageTemplateCount());
    assertEquals(15, doc.getCopyCount());
    long pa = PageAddress.parse("2189.0.1.5");
    assertEquals(12, doc.getCopy(pa));
    assertEquals(2, doc.getPage(pa));
    assertEquals("0.2189.0.1.5", doc.getPA(1, 12).toString());
  }

  @Test
  public void skipsChunksOfAnotherSegment() throws IOException {
    Document doc = new Document(AfdFiles.write(tmp, "main.document", DOC, "main.pattern", pattern("2189.0.0.0", "2191.0.0.0")));
    long pa = PageAddress.parse("2191.0.0.3");
    assertEquals(11, doc.getCopy(pa));
    assertEquals(2, doc.getPage(pa));
  }

  @Test
  public void registersCustomSegmentFromMainInfo() throws IOException {
    new Document(AfdFiles.write(tmp, "main.info",
        "segment-page-width: 100\nsegment-page-height: 100\nsegment-pages-per-book: 4\npagestart: 77.0.0.0\n"));
    PageAddress pa = new PageAddress("77.0.0.3");
    pa.add(2);
    assertEquals("0.77.0.1.1", pa.toString());
  }

  @Test
  public void parsesAndMovesPageAddresses() {
    assertEquals(PageAddress.toPageAddress(2189, 3, 4, 5), PageAddress.parse("2189.3.4.5"));
    assertEquals("1.2189.3.4.5", new PageAddress("1.2189.3.4.5").toString());
    PageAddress pa = new PageAddress("2189.0.0.100");
    pa.add(10);
    assertEquals("0.2189.0.1.2", pa.toString());
    pa.add(-3);
    assertEquals("0.2189.0.0.107", pa.toString());
  }

  @Test
  public void decodesPenSerials() throws AFPException {
    PenID pen = new PenID("AAF-FCP-RGK-M5");
    assertEquals(5, pen.getManufacturer());
    assertEquals(123456789, pen.getSequence());
    assertEquals("AAF-FCP-RGK-M5", pen.toString());
    assertThrows(AFPException.class, () -> new PenID("AAF-FCP-RGK-M6"));
  }

}
