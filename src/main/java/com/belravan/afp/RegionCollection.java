/*
 * Loads a page template's regions from its areas XML file into a map keyed by region id and
 * exposes them as a collection. The constructor streams the file with a pull parser and a small
 * state machine, building one Region per shape element and adding a coordinate to its shape for
 * each coordinate element inside it. Iteration follows the TreeMap, so regions come out in
 * ascending id order.
 */
package com.belravan.afp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RegionCollection extends AbstractCollection<Region> {

  PageTemplate pt;
  Map<Long, Region> regions;

  public RegionCollection(PageTemplate pt) {
    this.pt = pt;
    try (InputStream is = pt.doc.getInputStream(pt.getRegionFilePath())) {
      regions = new TreeMap<Long, Region>();

      // Construct XML parser as fast as possible.
      XmlPullParser parser = new KXmlParser();

      // performance (use buffers to minimize garbage collection, see kXmlParser documentation)
      parser.setInput(new BufferedReader(new InputStreamReader(is, "UTF-8"), 1024));

      // state of the parser
      int state = 0;
      Region currentRegion = null;

      // while not end of file
      while (true) {
        // get the token
        int token = parser.next();
        // getName is null for text and other non-tag tokens; the literal-first equals calls below
        // handle that.
        String name = parser.getName();

        // start of an element
        if (token == XmlPullParser.START_TAG) {
          switch (state) {
          // waiting for 'shapes' tag
          case 0:
            if ("shapes".equals(name)) {
              state = 1;
            }
            break;

          // waiting for 'shape' tag
          case 1:
            if ("shape".equals(name)) {
              state = 2;
              String shapeType = parser.getAttributeValue(null, "shape");
              String idText = parser.getAttributeValue(null, "id");
              long areaId;
              // An id with a colon is two hex halves: the first part, minus its first two
              // characters, forms the high 32 bits and the second part the low 32, so "0x1:2"
              // gives 0x100000002; without a colon, "0xff" gives 255. A malformed id throws
              // NumberFormatException, which the catches below do not turn into DocumentException.
              if (idText.contains(":")) {
                String[] idParts = idText.split(":");
                areaId = ((Long.parseLong(idParts[0].substring(2), 16) << 32) | Long.parseLong(idParts[1], 16));
              }
              else {
                areaId = Long.parseLong(idText.substring(2), 16);
              }
              currentRegion = new Region(Shape.create(shapeType, areaId), areaId);
            }
            break;

          // waiting for 'coordinate' tag
          case 2:
            if ("coordinate".equals(name)) {
              try {
                // A missing or non-numeric x or y makes parsing throw, and that coordinate is
                // skipped without affecting the rest of the shape.
                int x = Integer.parseInt(parser.getAttributeValue(null, "x"));
                int y = Integer.parseInt(parser.getAttributeValue(null, "y"));
                if (currentRegion != null) {
                  currentRegion.getShape().addCoordinate(x, y);
                }
              }
              catch (NullPointerException ex) {
                // invalid value, ignore
              }
              catch (NumberFormatException ex) {
                // invalid value, ignore
              }
            }
            break;
          }
        }
        // end of an element
        else if (token == XmlPullParser.END_TAG) {
          switch (state) {
          // waiting for the end of the 'shape' element
          case 2:
            if ("shape".equals(name)) {
              // A later shape with the same id replaces the earlier one in the map.
              regions.put(currentRegion.getId(), currentRegion);
              state = 1;
              currentRegion = null;
            }
            break;
          }
        }
        // end of file
        else if (token == XmlPullParser.END_DOCUMENT) {
          break;
        }
      }
    }
    catch (IOException ex) {
      throw new DocumentException("Unable to load areas file");
    }
    catch (XmlPullParserException e) {
      throw new DocumentException("Unable to load areas file");
    }
  }

  public RegionCollection(PageInstance pageInstance) {

  }

  public Iterator<Region> iterator() {
    return regions.values().iterator();
  }

  public int size() {
    return regions.size();
  }

  public boolean add(Region r) {
    regions.put(r.getId(), r);
    return true;
  }

  /**
   * Removes only when the entry under o's id equals o, so a region with that id but a different Z
   * or transparency is left in place.
   */
  public boolean remove(Object o) {
    if (!(o instanceof Region)) {
      return false;
    }
    // regions are keyed by their ID
    return regions.remove(((Region) o).getId(), o);
  }

  public boolean retainAll(Collection c) {
    throw new UnsupportedOperationException();
  }

  public void clear() {
    throw new UnsupportedOperationException();
  }

}
