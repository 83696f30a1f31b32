/*
 * Models the drawing primitives read from a graphics file, one final nested subclass per XML tag
 * name. create maps a tag name to a subclass, and the caller then invokes parse with an
 * AttributeParser on that tag. Each subclass copies the attributes it uses into its fields. Shared
 * geometry lives in the base and is filled by parseBase; the color and scale elements and
 * ActionArea never call it, so their geometry stays 0. toString renders the base fields plus a
 * type-specific part.
 */
package com.belravan.afp;

import java.util.Arrays;

public abstract class GraphicsElement {
	/**
	 * Tag names accepted by create; matching is exact and case-sensitive.
	 */
	private static final String GFX_IMAGE = "image";
	private static final String GFX_TEXT = "text";
	private static final String GFX_RGBCOLOR = "setcolor";
	private static final String GFX_CMYKCOLOR = "setcmykcolor";
	private static final String GFX_SCALE = "setbase";
	private static final String GFX_DRAWINGAREA = "drawingarea";
	private static final String GFX_CLEARPATTERN = "clearpattern";
	private static final String GFX_DOTCODE = "dotcode";
	private static final String GFX_BOX = "box";
	private static final String GFX_PIDGETBOX = "pidgetbox";
	private static final String GFX_PATTERN = "pattern";
	private static final String GFX_PIDGET = "pidget";
	private static final String GFX_ACTIONAREA = "actionarea";

	/**
	 * Held only by DotCode, whose getTranspose returns it.
	 */
	public enum Rotation { HORIZONTAL, VERTICAL }

	public static final class Image extends GraphicsElement {
		private int page;
		private String fileName;

		Image(long id) { super(id); }

		public int getPage() { return page; }
		public void setPage(int val) { page = val; }
		public String getFileName() { return fileName; }
		public void setFileName(String name) { fileName = name; }

		/**
		 * Reads geometry plus the src file name and an integer page, which is 0 when the attribute
		 * is absent.
		 */
		@Override
		protected void parse(GraphicsCollection.AttributeParser parser) {
			parseBase(parser);
			setFileName(parser.getString("src"));
			setPage(parser.getInt("page"));
		}
	}

	/**
	 * font and fontencoding are set by parse but have no getters; only angle and text are exposed.
	 */
	public static final class Text extends GraphicsElement {
		float angle;
		String text;
		String font;
		String fontencoding;

		Text(long id) { super(id); }

		public float getAngle() { return angle; }
		public String getText() { return text; }
		public void setText(String text) { this.text = text; }

		@Override
		protected void parse(GraphicsCollection.AttributeParser parser) {
			parseBase(parser);
			// angle is 0 when absent; text, font and fontencoding stay null when absent.
			angle = parser.getFloat("angle");
			text = parser.getString("text");
			font = parser.getString("font");
			fontencoding = parser.getString("fontencoding");
		}
	}

	public static final class RGBColor extends GraphicsElement {
		private float red, green, blue;

		RGBColor(long id) { super(id); }

		public float getRed() { return red; }
		public void setRed(float val) { red = val; }
		public float getGreen() { return green; }
		public void setGreen(float val) { green = val; }
		public float getBlue() { return blue; }
		public void setBlue(float val) { blue = val; }

		/**
		 * Components are read from r, g and b without geometry; each missing component becomes 0.
		 */
		@Override
		protected void parse(GraphicsCollection.AttributeParser parser) {
			setRed(parser.getFloat("r"));
			setGreen(parser.getFloat("g"));
			setBlue(parser.getFloat("b"));
		}
	}

	public static final class CMYKColor extends GraphicsElement {
		private float cyan, magenta, yellow, k;

		CMYKColor(long id) { super(id); }

		public float getCyan() { return cyan; }
		public void setCyan(float val) { cyan = val; }
		public float getMagenta() { return magenta; }
		public void setMagenta(float val) { magenta = val; }
		public float getYellow() { return yellow; }
		public void setYellow(float val) { yellow = val; }
		public float getK() { return k; }
		public void setK(float val) { k = val; }

		@Override
		protected void parse(GraphicsCollection.AttributeParser parser) {
			setCyan(parser.getFloat("c"));
			setMagenta(parser.getFloat("m"));
			setYellow(parser.getFloat("y"));
			setK(parser.getFloat("k"));
		}
	}

	/**
	 * Carries a unit name rather than geometry; getScaleToAU turns it into a factor through the
	 * parallel arrays below.
	 */
	public static final class Scale extends GraphicsElement {
		String scale;

		Scale(long id) { super(id); }
		public String getScale() { return scale; }

		/**
		 * units and scales are parallel: the unit at index i maps to scales[i], so "cm" at index 1
		 * gives 266 and "au" gives 1.
		 */
		public static final String[] units = new String[] { "mm", "cm", "in", "pt", "ad", "au" };
		public static final int[] scales = new int[] { 26, 266, 677, 9, 8, 1 };
		public int getScaleToAU() {
			// Gives -1 only if scale is not in units, which cannot occur after a successful parse
			// because parse rejects such values.
			final int scaleIndex = Arrays.asList(units).indexOf(scale);
			if (scaleIndex != -1) { return scales[scaleIndex]; } else return -1;
		}

		@Override
		protected void parse(GraphicsCollection.AttributeParser parser) {
			scale = parser.getString("scale");
			// A missing scale attribute gives null, which is not in the list and so is rejected
			// too; "MM" also fails because matching is case-sensitive.
			if (!Arrays.asList(units).contains(scale)) throw new UnsupportedOperationException("Unsupported scale: " + scale);
		}
	}

	public static final class DrawingArea extends GraphicsElement {
		DrawingArea(long id) { super(id); }
		@Override
		protected void parse(GraphicsCollection.AttributeParser parser) { parseBase(parser); }
	}

	public static final class ClearPattern extends GraphicsElement {
		ClearPattern(long id) { super(id); }
		@Override
		protected void parse(GraphicsCollection.AttributeParser parser) { parseBase(parser); }
	}

	public static final class DotCode extends GraphicsElement {
		private int messageType;
		private String encoding;
		private Rotation rotation;
		private byte[] data;

		DotCode(long id) { super(id); }

		public int getMessageType() { return messageType; }
		public String getEncoding() { return encoding; }
		public Rotation getTranspose() { return rotation; }
		public byte[] getData() { return data; }

		@Override
		protected void parse(GraphicsCollection.AttributeParser parser) { parseBase(parser); }
	}

	public static final class Box extends GraphicsElement {
		private boolean fill;

		Box(long id) { super(id); }

		public boolean isFilled() { return fill; }
		public void setFilled(boolean flag) { fill = flag; }

		/**
		 * parse reads only geometry, so fill stays false unless setFilled is called.
		 */
		@Override
		protected void parse(GraphicsCollection.AttributeParser parser) {
			parseBase(parser);
		}
	}

	public static final class PidgetBox extends GraphicsElement {
		PidgetBox(long id) { super(id); }
		@Override
		protected void parse(GraphicsCollection.AttributeParser parser) { parseBase(parser); }
	}

	public static final class Pattern extends GraphicsElement {
		Pattern(long id) { super(id); }
		@Override
		protected void parse(GraphicsCollection.AttributeParser parser) { parseBase(parser); }
	}

	public static final class Pidget extends GraphicsElement {
		Pidget(long id) { super(id); }
		@Override
		protected void parse(GraphicsCollection.AttributeParser parser) { parseBase(parser); }
	}

	public static final class ActionArea extends GraphicsElement {
		ActionArea(long id) { super(id); }
		/**
		 * Reads no attributes, so every numeric field keeps its default of 0.
		 */
		@Override
		protected void parse(GraphicsCollection.AttributeParser parser) { }
	}

	/**
	 * Returns a fresh element with only its id set; the caller must follow with parse to fill the
	 * fields. Any name not listed throws UnsupportedOperationException.
	 */
	static GraphicsElement create(String type, long id) {
		if (GFX_IMAGE.equals(type)) {
			return new Image(id);
		} else if (GFX_TEXT.equals(type)) {
			return new Text(id);
		} else if (GFX_RGBCOLOR.equals(type)) {
			return new RGBColor(id);
		} else if (GFX_CMYKCOLOR.equals(type)) {
			return new CMYKColor(id);
		} else if (GFX_SCALE.equals(type)) {
			return new Scale(id);
		} else if (GFX_DRAWINGAREA.equals(type)) {
			return new DrawingArea(id);
		} else if (GFX_CLEARPATTERN.equals(type)) {
			return new ClearPattern(id);
		} else if (GFX_DOTCODE.equals(type)) {
			return new DotCode(id);
		} else if (GFX_BOX.equals(type)) {
			return new Box(id);
		} else if (GFX_PIDGETBOX.equals(type)) {
			return new PidgetBox(id);
		} else if (GFX_PATTERN.equals(type)) {
			return new Pattern(id);
		} else if (GFX_PIDGET.equals(type)) {
			return new Pidget(id);
		} else if (GFX_ACTIONAREA.equals(type)) {
			return new ActionArea(id);
		} else throw new UnsupportedOperationException("Unsupported element: " + type);
	}

	/**
	 * Missing coordinates or sizes read as 0 through AttributeParser.getFloat.
	 */
	protected void parseBase(GraphicsCollection.AttributeParser parser) {
		setX(parser.getFloat("x"));
		setY(parser.getFloat("y"));
		setWidth(parser.getFloat("width"));
		setHeight(parser.getFloat("height"));
	}

	protected abstract void parse(GraphicsCollection.AttributeParser parser);

	/**
	 * Private, so subclasses can exist only inside this class; the id has no setter and stays
	 * fixed for the element's lifetime.
	 */
	private GraphicsElement(long id) { this.id = id; }

	private long id;
	public long getId() { return id; }

	protected float x, y, width, height;
	public float getWidth() { return width; }
	public void setWidth(float val) { width = val; }
	public float getHeight() { return height; }
	public void setHeight(float val) { height = val; }
	public float getX() { return x; }
	public void setX(float val) { x = val; }
	public float getY() { return y; }
	public void setY(float val) { y = val; }

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		// Long.toHexString prints the id unsigned, so 255 gives "0xff" and -1 gives
		// "0xffffffffffffffff".
		buf.append("GraphicsElement[id=0x").append(Long.toHexString(id));
		buf	.append(",X=").append(getX())
		    .append(",Y=").append(getY())
			.append(",width=").append(getWidth())
			.append(",height=").append(getHeight());

		// Each concrete subclass is final and distinct, so at most one branch below matches; the
		// last branch prints the runtime class for any other type.
		buf.append(",type=");
		if (this instanceof Text) {
			buf.append("Text[")
			   .append("text=").append(((Text)this).getText())
			   .append(",angle=").append(((Text)this).getAngle())
			   .append(']');
		}
		else if (this instanceof Image) {
			buf.append("Image[")
			   .append("page=").append(((Image)this).getPage())
			   .append(",file=").append(((Image)this).getFileName())
			   .append(']');
		}
		else if (this instanceof Text) {
			buf.append("Text[")
			   .append("text=").append(((Text)this).getText())
			   .append(",angle=").append(((Text)this).getAngle())
			   .append(']');
		}
		else if (this instanceof RGBColor) {
			buf.append("RGB[")
			   .append(((RGBColor)this).getRed())
			   .append(',')
			   .append(((RGBColor)this).getGreen())
			   .append(',')
			   .append(((RGBColor)this).getBlue())
			   .append(']');
		}
		else if (this instanceof CMYKColor) {
			buf.append("CMYK[")
			   .append(((CMYKColor)this).getCyan())
			   .append(',')
			   .append(((CMYKColor)this).getMagenta())
			   .append(',')
			   .append(((CMYKColor)this).getYellow())
			   .append(',')
			   .append(((CMYKColor)this).getK())
			   .append(']');
		}
		else if (this instanceof Scale) {
			// No separator precedes "scale AU=", so a cm scale renders as "Scale[scale=cmscale
			// AU=266]".
			buf.append("Scale[")
				.append("scale=").append(((Scale)this).getScale())
				.append("scale AU=").append(((Scale)this).getScaleToAU())
				.append(']');
		}
		else if (this instanceof DrawingArea) {
			buf.append("Drawing Area");
		}
		else if (this instanceof ClearPattern) {
			buf.append("Clear Pattern");
		}
		else if (this instanceof DotCode) {
			buf.append("Dotcode");
		}
		else if (this instanceof Box) {
			buf.append("Box[")
				.append("filled=").append(((Box)this).isFilled())
				.append(']');
		}
		else if (this instanceof PidgetBox) {
			buf.append("Pidget Box");
		}
		else if (this instanceof Pattern) {
			buf.append("Pattern");
		}
		else if (this instanceof Pidget) {
			buf.append("Pidget");
		}
		else if (this instanceof ActionArea) {
			buf.append("Action Area");
		}
		else {
			buf.append('<').append(getClass()).append('>');
		}

		// Closes the bracket opened with "GraphicsElement[".
		buf.append(']');

		return buf.toString();
	}
}
