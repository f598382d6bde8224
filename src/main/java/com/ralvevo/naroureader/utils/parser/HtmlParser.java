/*
 * Adds depth-bounded searches on top of a relaxed-mode XmlPullParser that reads an HTML string.
 * Each search loops over events and stops on a match, at document end, or when the depth drops
 * below the floor set by setBaseDepth or below a limit the caller gives. A matched event stays
 * current so callers can read its tag, attributes or text, and the next search steps past it.
 */
package com.ralvevo.naroureader.utils.parser;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HtmlParser {
	private final XmlPullParser parser;
	private boolean isCurrentEventHandled;
	private int depth;
	/**
	 * -1 means no floor, since parser depths are never negative.
	 */
	private int baseDepth = -1;
	
	public HtmlParser() throws XmlPullParserException {
		parser = Xml.newPullParser();
		parser.setFeature(Xml.FEATURE_RELAXED, true);
	}
	
	public void setInput(String html) throws XmlPullParserException {
		parser.setInput(new StringReader(html));
	}
	
	/**
	 * The flag is never cleared, so after the first handled event every eventType call advances
	 * the parser.
	 */
	void setCurrentEventHandled() {
		isCurrentEventHandled = true;
		depth = parser.getDepth();
	}
	
	void setBaseDepth() {
		setCurrentEventHandled();
		baseDepth = parser.getDepth();
	}
	
	/**
	 * Reports the depth stored at the last handled event, which can lag the parser's current
	 * position.
	 */
	int depth() {
		return depth;
	}
	
	public String description() {
		return parser.getPositionDescription();
	}
	
	private int eventType() throws IOException, XmlPullParserException {
		// Before any event is handled, the current event is examined in place, so the first search
		// also sees the starting event.
		return isCurrentEventHandled ? parser.next() : parser.getEventType();
	}
	
	public boolean seekNextStartTag(int depth, String target) throws IOException, XmlPullParserException {
		while (seekNextStartTag(depth)) {
			if (target.equalsIgnoreCase(parser.getName())) return true;
		}
		return false;
	}
	
	public boolean seekNextStartTag(String target) throws IOException, XmlPullParserException {
		return seekNextStartTag(-1, target);
	}
	
	public boolean seekNextStartTag(int depth) throws IOException, XmlPullParserException {
		while (true) {
			int eventType = eventType();
			int currentDepth = parser.getDepth();
			// Either check ends the search once the parser climbs out of the bounding element; a
			// limit of -1 disables the caller's bound.
			if (currentDepth < baseDepth) return false;
			if (currentDepth < depth) return false;
			if (eventType == XmlPullParser.END_DOCUMENT) return false;
			if (eventType == XmlPullParser.START_TAG) return true;
			setCurrentEventHandled();
		}
	}
	
	public boolean seekNextStartTag() throws IOException, XmlPullParserException {
		return seekNextStartTag(-1);
	}
	
	public boolean seekNextChildStartTag(String target) throws IOException, XmlPullParserException {
		int depth = parser.getDepth();
		while (seekNextStartTag(depth)) {
			// A start tag at the element's own depth is a sibling, so the element has ended.
			if (parser.getDepth() <= depth) return false;
			if (target.equalsIgnoreCase(parser.getName())) return true;
		}
		return false;
	}
	
	public boolean seekNextClass(int depth, String target) throws IOException, XmlPullParserException {
		while (seekNextStartTag(depth)) {
			if (target.equals(attr("class"))) return true;
		}
		return false;
	}
	
	public boolean seekNextClass(String target) throws IOException, XmlPullParserException {
		return seekNextClass(-1, target);
	}
	
	public boolean seekNextText() throws IOException, XmlPullParserException {
		// Bounded by the element current at the call; a found text event stays current for text().
		int depth = parser.getDepth();
		while (true) {
			int eventType = eventType();
			int currentDepth = parser.getDepth();
			if (currentDepth < baseDepth) return false;
			if (currentDepth < depth) return false;
			if (eventType == XmlPullParser.END_DOCUMENT) return false;
			if (eventType == XmlPullParser.TEXT) return true;
			setCurrentEventHandled();
		}
	}
	
	public String attr(String name) {
		return parser.getAttributeValue("", name);
	}
	
	public String className() {
		return attr("class");
	}
	
	public String tag() {
		return parser.getName();
	}
	
	public String text() {
		return parser.getText();
	}
}
