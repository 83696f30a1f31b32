/*
 * Parses line-oriented "key: value" text into a string map and offers typed getters over it. A
 * constructor reads all lines once into attrs, and the getters then only read the map. They give
 * defaults, null, 0 or -1 for missing or malformed keys, while getTotalCopies throws instead.
 */
package com.belravan.afp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents the contents of main.info in an AFD file.
 * 
 */
public class DocumentInfo {
	/**
	 * Keys keep the exact text before the colon, untrimmed and case-sensitive, so "title " differs
	 * from "title"; a repeated key keeps its last value.
	 */
	Map<String,String> attrs = new HashMap<String,String>();

	@Deprecated
	protected DocumentInfo(Document doc) throws IOException {
		InputStream is = doc.getEntryAsStream("main.info");

		// A null stream leaves attrs empty, so each getter takes its missing-key path.
		if (is != null) {
			try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(is))) {
	
				String line;
				while ((line=reader.readLine()) != null) {
					int colon = line.indexOf(':');
					// colon > 0 skips lines without a colon or starting with one; only the first
					// colon splits, so "guid: a:b" gives key "guid" and value "a:b".
					if (colon > 0) {
						String keyword = line.substring(0, colon);
						String value = line.substring(colon+1).trim();
						attrs.put(keyword, value);
					}
				}
			}
		}
	}

	/**
	 * Parses as above but never closes the stream, leaving that to the caller; both constructors
	 * decode with the platform default charset.
	 */
	protected DocumentInfo(InputStream is) throws IOException {
		if (is != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	
			String line;
			while ((line = reader.readLine()) != null) {
				int colon = line.indexOf(':');

				if (colon > 0) {
					String keyword = line.substring(0, colon);
					String value = line.substring(colon + 1).trim();
					attrs.put(keyword, value);
				}
			}
		}
	}

	public String getAuthor() { return attrs.get("author"); }
	public String getTitle() {
		String title = attrs.get("title");
		// A missing or empty title falls back to the fixed name below; getGUID does the same with
		// its own default.
		if ((title == null) || (title.isEmpty())) {
			title = "Belravan Recordings";
		}
		return title;
	}
	public String getAFDVersion() { return attrs.get("afdversion"); }
	public String getInfoVersion() { return attrs.get("infoversion"); }
	public String getGUID() {
           String guid = attrs.get("guid");
           if ((guid == null) || (guid.isEmpty())) {
             guid = "com.belravan.paperreplay.PaperReplay";
           }
           return guid;
    }

	public PageAddress getPageStart() {
		String start = attrs.get("pagestart");
		if (start == null || start.isEmpty()) {
			return null;
		} else {
			return new PageAddress(start);
		}
	}

	public PageAddress getPageStop() {
		String stop = attrs.get("pagestop");
		if (stop == null || stop.isEmpty()) {
			return null;
		} else {
			return new PageAddress(stop);
		}
	}

	/**
	 * Integer.parseInt(null) throws NumberFormatException, so a missing key, like a non-numeric
	 * value, yields 0.
	 */
	public int getCurrentCopy() {
		final String copyStr = attrs.get("currentcopy");
		int copy = 0;

		try {
			copy = Integer.parseInt(copyStr);
		} catch (NumberFormatException e) {
		}
			
		return copy;
	}

	/**
	 * A missing or non-numeric value propagates as NumberFormatException here.
	 */
	public int getTotalCopies() {
		return Integer.parseInt(attrs.get("totalcopies"));
	}

	public String getOptionalFiles() { return attrs.get("optionalfiles"); }
	public String getOwner() { return attrs.get("owner"); }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\nDocumentInfo:").append("\n");
		sb.append("Author:\t").append(getAuthor()).append("\n");
		sb.append("Title:\t").append(getTitle()).append("\n");
		sb.append("AFDVersion:\t").append(getAFDVersion()).append("\n");
		sb.append("InfoVersion:\t").append(getInfoVersion()).append("\n");
		sb.append("GUID:\t").append(getGUID()).append("\n");
		sb.append("Page Start:\t").append(getPageStart()).append("\n");
		sb.append("Page Stop:\t").append(getPageStop()).append("\n");
		sb.append("Current Copy:\t").append(getCurrentCopy()).append("\n");
		sb.append("Optional Files:\t").append(getOptionalFiles()).append("\n");
		sb.append("Owner:\t").append(getOwner()).append("\n");
		return sb.toString();
	}

	/**
	 * Missing or non-integer values give -1; the two segment getters below use the same rule.
	 */
	protected int getSegmentPageWidth() {
		try {
			return Integer.parseInt(attrs.get("segment-page-width"));
		}
		catch (NullPointerException npe) {
			return -1;
		}
		catch (NumberFormatException nfe) {
			return -1;
		}
	}

	protected int getSegmentPageHeight() {
		try {
			return Integer.parseInt(attrs.get("segment-page-height"));
		}
		catch (NullPointerException npe) {
			return -1;
		}
		catch (NumberFormatException nfe) {
			return -1;
		}
	}

	protected int getSegmentPagesPerBook() {
		try {
			return Integer.parseInt(attrs.get("segment-pages-per-book"));
		}
		catch (NullPointerException npe) {
			return -1;
		}
		catch (NumberFormatException nfe) {
			return -1;
		}
	}

	public String getCustomParam(String key) {
		return attrs.get(key);
	}
}
