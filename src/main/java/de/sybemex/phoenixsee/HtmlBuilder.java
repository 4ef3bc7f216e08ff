/*
 * Assembles one HTML page as a string. head() stores a style block with two font-face rules and
 * rules for colour and size, body() stores a heading followed by one paragraph, and build() joins
 * them inside the document tags. Each call to head() or body() replaces that section as a whole,
 * so only the latest call counts. Title and content are inserted exactly as given, so they may
 * carry markup.
 */
package de.sybemex.phoenixsee;

import android.graphics.Color;

import java.util.Locale;

public final class HtmlBuilder {
	private static final String BEGIN_BODY = "<body>";
	private static final String BEGIN_DOCUMENT = "<!DOCTYPE html><html>";
	private static final String BEGIN_HEAD = "<head>";
	private static final String BEGIN_HEADING = "<h1>";
	private static final String BEGIN_PARAGRAPH = "<p>";
	private static final String BEGIN_STYLE = "<style type=\"text/css\">";
	private static final String CONTENT_FONT_FACE = "@font-face {font-family: \"content_font_face\"; src: url(\"verdana.ttf\");}";
	private static final String END_BODY = "</body>";
	private static final String END_DOCUMENT = "</html>";
	private static final String END_HEAD = "</head>";
	private static final String END_HEADING = "</h1>";
	private static final String END_PARAGRAPH = "</p>";
	private static final String END_STYLE = "</style>";
	private static final String TITLE_FONT_FACE = "@font-face {font-family: \"title_font_face\"; src: url(\"GOTHIC.TTF\");}";

	/**
	 * Both start empty, so calling build() before head() or body() yields a document without that
	 * section.
	 */
	private String head = "";
	private String body = "";
	
	public HtmlBuilder() {
		
	}
	
	public HtmlBuilder head(int backgroundColor, int headingFontColor, int headingFontSize, int contentFontColor, int contentFontSize) {
		String backgroundColorString = "html {background-color: " + getColorString(backgroundColor) + ";}";
		// Sizes are written in pixels; for example, 24 becomes "font-size: 24px".
		String headingFontColorString = "h1 {color: " + getColorString(headingFontColor) + "; font-size: " + Integer.toString(headingFontSize) + "px;font-family: \"title_font_face\";}";
		// The "*" rule styles every element, but headings keep their own colour, size and font
		// because the h1 rule is more specific.
		String contentFontColorString = "* {color: " + getColorString(contentFontColor) + "; font-size: " + Integer.toString(contentFontSize) + "px;font-family: \"content_font_face\";}";
		head = BEGIN_HEAD + BEGIN_STYLE + TITLE_FONT_FACE + CONTENT_FONT_FACE + backgroundColorString + headingFontColorString + contentFontColorString + END_STYLE + END_HEAD;
		return this;
	}
	
	public HtmlBuilder body(String title, String content) {
		body = BEGIN_BODY + BEGIN_HEADING + title + END_HEADING + BEGIN_PARAGRAPH + content + END_PARAGRAPH + END_BODY;
		return this;
	}
	
	/**
	 * Always emits head before body, whatever order the setters were called in.
	 */
	public String build() {
		return BEGIN_DOCUMENT + head + body + END_DOCUMENT;
	}
	
	// Formats the color as "#RRGGBB"; the alpha channel is dropped.
	private static String getColorString(int color) {
		// A capacity of 7 fits "#" plus six hex digits; for example, 0xFF3366CC becomes "#3366CC".
		StringBuilder hexString = new StringBuilder(7);
		hexString.append("#");
		hexString.append(String.format(Locale.US, "%02X", Color.red(color)));
		hexString.append(String.format(Locale.US, "%02X", Color.green(color)));
		hexString.append(String.format(Locale.US, "%02X", Color.blue(color)));
		return hexString.toString();
	}
}
