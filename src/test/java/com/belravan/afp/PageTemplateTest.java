package com.belravan.afp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PageTemplateTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static final String DOC = "<document>"
      + "<page basepath=\"page0\" areasfile_ref=\"areas.xml\" gfxfile_ref=\"gfx.xml\" width=\"800\" height=\"1133\" haspattern=\"1\" hidden=\"0\"/>"
      + "<page basepath=\"page1\" areasfile_ref=\"areas.xml\" gfxfile_ref=\"gfx.xml\" width=\"800\" height=\"1133\" haspattern=\"0\" hidden=\"1\"/>"
      + "<page basepath=\"page2\" width=\"800\"/>"
      + "<page basepath=\"page3\" areasfile_ref=\"areas.xml\" gfxfile_ref=\"gfx.xml\" width=\"800\" height=\"1133\" haspattern=\"1\" hidden=\"0\"/>"
      + "</document>";

  String path;
  Document doc;

  @Before
  public void open() throws IOException {
    path = AfdFiles.write(tmp, "main.document", DOC,
        "page0/areas.xml", "<shapes><shape shape=\"polygon\" id=\"0x7:0b030005\"><coordinate x=\"1\" y=\"2\"/>"
            + "<coordinate x=\"30\" y=\"40\"/></shape><shape shape=\"rect\" id=\"0x10\"/></shapes>",
        "page0/gfx.xml", "<graphics><image elemid=\"1\" x=\"10\" y=\"20\" width=\"30\" height=\"40\" src=\"bg.pdf\" page=\"2\"/>"
            + "<text elemid=\"0x2\" x=\"0x10\" y=\"5\" text=\"Hi\" angle=\"90\"/><setcolor elemid=\"3\" r=\"1\" g=\"0.5\" b=\"0\"/>"
            + "<setbase elemid=\"4\" scale=\"cm\"/></graphics>",
        "page0/page.xml", "<properties><property id=\"0x1:2\" data=\"first\"/><property id=\"0x5\" data=\"second\"/></properties>",
        "page1/gfx.xml", "<graphics><circle elemid=\"1\"/></graphics>");
    doc = new Document(path);
  }

  @Test
  public void readsPageTemplates() {
    assertEquals(4, doc.getPageTemplateCount());
    PageTemplate pt = doc.getPageTemplate(1);
    assertEquals("page1/areas.xml", pt.getRegionFilePath());
    assertEquals("page1/gfx.xml", pt.getGfxFilePath());
    assertEquals("PageTemplate[page=1,width=800,height=1133,Not Locked,No Pattern,Hidden,path=page1]", pt.toString());
    assertNull(doc.getPageTemplate(2));
  }

  @Test
  public void readsRegions() {
    Iterator<Region> regions = doc.getPageTemplate(0).getRegions().iterator();
    assertEquals(0x10, regions.next().getId());
    Region region = regions.next();
    assertEquals(0x70b030005L, region.getId());
    assertEquals("polygon", region.getShape().type);
    assertArrayEquals(new int[] { 1, 2 }, region.getShape().coordinates.get(0));
    assertArrayEquals(new int[] { 30, 40 }, region.getShape().coordinates.get(1));
    assertEquals("Region[id=0x70b030005(app=7,region=5,bitmap=yes,strokes=yes,Z=3,-=no,*=yes),Z=30249517061,o=no]", region.toString());
  }

  @Test
  public void readsGraphicsElements() {
    List<GraphicsElement> elements = new ArrayList<GraphicsElement>(doc.getPageTemplate(0).getGraphicsElements());
    assertEquals("GraphicsElement[id=0x1,X=10.0,Y=20.0,width=30.0,height=40.0,type=Image[page=2,file=bg.pdf]]", elements.get(0).toString());
    assertEquals("GraphicsElement[id=0x2,X=16.0,Y=5.0,width=0.0,height=0.0,type=Text[text=Hi,angle=90.0]]", elements.get(1).toString());
    assertEquals("GraphicsElement[id=0x3,X=0.0,Y=0.0,width=0.0,height=0.0,type=RGB[1.0,0.5,0.0]]", elements.get(2).toString());
    assertEquals(266, ((GraphicsElement.Scale) elements.get(3)).getScaleToAU());

    assertThrows(UnsupportedOperationException.class, () -> doc.getPageTemplate(1).getGraphicsElements());
  }

  @Test
  public void closesTheGraphicsFiles() throws IOException {
    final List<String> open = new ArrayList<String>();
    Document counted = new Document(new ZipFile(path) {
      @Override
      public InputStream getInputStream(ZipEntry entry) throws IOException {
        final String name = entry.getName();
        open.add(name);
        return new FilterInputStream(super.getInputStream(entry)) {
          @Override
          public void close() throws IOException {
            open.remove(name);
            super.close();
          }
        };
      }
    });
    counted.getPageTemplate(0).getGraphicsElements();
    assertThrows(UnsupportedOperationException.class, () -> counted.getPageTemplate(1).getGraphicsElements());
    assertEquals("[]", open.toString());
  }

  @Test
  public void readsPageProperties() {
    Iterator<Property> properties = doc.getPageTemplate(0).getProperties("xml").iterator();
    Property p = properties.next();
    assertEquals(5, p.getId());
    assertEquals("second", p.getValue());
    p = properties.next();
    assertEquals(0x100000002L, p.getId());
    assertEquals("first", p.getValue());
    assertTrue(new HashSet<Property>(doc.getPageTemplate(0).getProperties("xml")).contains(new Property("first")));
  }

}
