/*
 * Loads a page template's graphics XML into a collection of GraphicsElement objects keyed by id.
 * The constructor pull-parses the file. For each start tag inside a graphics element, it lets
 * GraphicsElement.create pick a subclass, which reads its own attributes through AttributeParser.
 * A TreeMap keeps iteration in ascending id order; add is refused, and only remove or iterator
 * removal change the contents.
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

public final class GraphicsCollection extends AbstractCollection<GraphicsElement> {
	PageTemplate pt;
	Map<Long,GraphicsElement> gfxs;

	/**
	 * Reads attributes of the parser's current start tag; absent attributes give null for strings
	 * and 0 for numbers.
	 */
	class AttributeParser {
		XmlPullParser parser;

		public AttributeParser(final XmlPullParser parser) { this.parser = parser; }

		public String getString(final String attribute) {
			return parser.getAttributeValue(null, attribute);
		}

		public float getFloat(final String attribute) {
			final String attrValue = parser.getAttributeValue(null, attribute);
			if (attrValue != null) {
				return Document.parseFloat(attrValue);
			}
			return 0;
		}

		public int getInt(final String attribute) {
			final String attrValue = parser.getAttributeValue(null, attribute);
			if (attrValue != null) {
				return Document.parseInt(attrValue);
			}
			return 0;
		}
	}

	GraphicsCollection(PageTemplate pt) {
		this.pt = pt;

		try (InputStream is = pt.doc.getInputStream(pt.getGfxFilePath())) {
			gfxs = new TreeMap<Long,GraphicsElement>();

			XmlPullParser parser = new KXmlParser();
			final AttributeParser attributeParser = new AttributeParser(parser);

			parser.setInput(new BufferedReader(new InputStreamReader(is, "UTF-8"), 1024));

			// 0 means outside any graphics element, 1 means inside one; every start tag seen in
			// state 1, at any depth, becomes an element.
			int state = 0;

			while (true) {
				int token = parser.next();
				final String name = parser.getName();

				if (token == XmlPullParser.START_TAG) {
					switch (state) {
						case 0 : if ("graphics".equals(name)) {
									state = 1;
								 }
								 break;
						case 1 : {
									final String idText = parser.getAttributeValue(null, "elemid");
									// An unknown tag name makes create throw
									// UnsupportedOperationException, which escapes the constructor
									// unwrapped; a repeated elemid replaces the earlier element.
									final GraphicsElement element = GraphicsElement.create(name, Document.parseNumber(idText));
									element.parse(attributeParser);
									gfxs.put(element.getId(), element);
								 }
								 break;
					}
				} else if (token == XmlPullParser.END_TAG) {
					switch (state) {
						case 1 : if ("graphics".equals(name)) {
									state = 0;
								 }
						 		 break;
					}
				} else if (token == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
		}
		catch (IOException ie) {
			// I/O and XML errors are rethrown as DocumentException carrying only a message, not
			// the cause.
			throw new DocumentException("Unable to load gfx file");
		}
		catch (XmlPullParserException xppe) {
			throw new DocumentException("Unable to load gfx file");
		}
	}

	GraphicsCollection(PageInstance pi) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public Iterator<GraphicsElement> iterator() { return gfxs.values().iterator(); }

	@Override
	public int size() { return gfxs.size(); }

	@Override
	public boolean add(GraphicsElement ge) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public boolean remove(Object o) {
		if (!(o instanceof GraphicsElement)) return false;
		// elements are keyed by their id
		final GraphicsElement ge = (GraphicsElement) o;
		// Removal needs the exact stored instance under that id; another object with the same id
		// counts as absent.
		if (gfxs.get(ge.getId()) != ge) return false;
		gfxs.remove(ge.getId());
		return true;
	}

	@Override
	public boolean retainAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}
}
