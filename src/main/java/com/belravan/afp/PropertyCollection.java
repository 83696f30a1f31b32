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

/**
 * <p>
 * Holds/edit page properties. Properties could be associated with a page (PageInstance), pattern (PageTemplate), or could stand on their own.
 * </p>
 * <p>
 * Implementation is rather lazy - loads all the map into memory at instantiation.
 * </p>
 */
public final class PropertyCollection extends AbstractCollection<Property> {

  PageTemplate pt;
  /**
   * Sorted by id, so iteration runs in ascending id order with one entry per id.
   */
  Map<Long, Property> properties;

  /**
   * Reads <property> elements only inside <properties>; elements elsewhere are skipped. A later
   * property with an id already seen replaces the earlier one.
   */
  private void createFromInputStream(InputStream is) {
    try {
      properties = new TreeMap<Long, Property>();

      // Construct XML parser as fast as possible.
      XmlPullParser parser = new KXmlParser();

      // performance (use buffers to minimize garbage collection, see kXmlParser documentation)
      parser.setInput(new BufferedReader(new InputStreamReader(is, "UTF-8"), 1024));

      // state of the parser
      int state = 0;

      // while not end of file
      while (true) {
        // get the token
        int token = parser.next();
        String name = parser.getName();

        // start of an element
        if (token == XmlPullParser.START_TAG) {
          switch (state) {
          // waiting for 'properties' tag
          case 0:
            if ("properties".equals(name)) {
              state = 1;
            }
            break;

          // waiting for 'property' tag
          case 1:
            if ("property".equals(name)) {
              String data = parser.getAttributeValue(null, "data");
              String idText = parser.getAttributeValue(null, "id");
              long id;
              // An id is hex after a two-character prefix such as 0x. The "high:low" form joins
              // two hex halves, so "0x1:2" gives (1 << 32) | 2. Every property must carry an id. A
              // malformed id throws NumberFormatException, which is not wrapped in
              // DocumentException.
              if (idText.contains(":")) {
                String[] idParts = idText.split(":");
                id = ((Long.parseLong(idParts[0].substring(2), 16) << 32) | Long.parseLong(idParts[1], 16));
              }
              else {
                id = Long.parseLong(idText.substring(2), 16);
              }
              properties.put(id, new Property(id, data));
            }
            break;
          }
        }
        // end of an element
        else if (token == XmlPullParser.END_TAG) {
          switch (state) {
          // waiting for 'properties' tag
          case 1:
            if ("properties".equals(name)) {
              state = 0;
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
      throw new DocumentException("Unable to load properties file");
    }
    catch (XmlPullParserException e) {
      throw new DocumentException("Unable to load properties file");
    }
  }

  public PropertyCollection(InputStream is) {
    createFromInputStream(is);
  }

  PropertyCollection(PageTemplate pt, String suffix) {
    this.pt = pt;
    try (InputStream is = pt.doc.getInputStream(pt.getBasePath() + "/page." + suffix)) {
      // Reads basePath + "/page." + suffix from the template's document; for example, suffix "xml"
      // reads page.xml.
      createFromInputStream(is);
    }
    catch (IOException e) {
      throw new DocumentException("Unable to load properties file");
    }
  }

  PropertyCollection(PageInstance pi, String suffix) {
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * Create a transient (detached) property collection.
   */
  public PropertyCollection() {
    properties = new TreeMap<Long, Property>();
  }

  public void save(Document doc, String userPath) throws IOException {
    if (doc == null || userPath == null) {
      throw new NullPointerException();
    }
    throw new UnsupportedOperationException("not implemented");
  }

  public void save(String file) throws IOException {
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * Lookup property by ID.
   * 
   * @param id
   *          ID of the property.
   * @return String if the property exists, or <code>null</code> otherwise.
   */
  public String find(long id) {
    Property p = properties.get(id);
    if (p == null) {
      return null;
    }
    return p.getValue();
  }

  /**
   * Adds the property, replacing any property with the same ID.
   */
  public boolean add(Property prop) {
    // Keyed by getId(), so transient properties, which all have id 0, replace one another and only
    // the last is kept.
    properties.put(prop.getId(), prop);
    return true;
  }

  @Override
  public Iterator<Property> iterator() {
    return properties.values().iterator();
  }

  @Override
  public int size() {
    return properties.size();
  }

  @Override
  public boolean remove(Object o) {
    // Removal through the collection methods is refused.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }
}
