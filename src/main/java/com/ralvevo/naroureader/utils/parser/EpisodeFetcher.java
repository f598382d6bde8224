/*
 * Walks a novel's index page and yields its chapter headings and episodes one at a time. For a
 * short work, the constructor builds a single episode from the list entry. Otherwise it positions
 * an HtmlParser on the element with class index_box, which bounds every later search. Each
 * moveNext advances to the next start tag whose class marks a chapter title or an episode row,
 * parses it, and reports the kind through isChapter. Chapters update the title and the counter,
 * while episode rows overwrite the one NovelBean that getEpisode returns.
 */
package com.ralvevo.naroureader.utils.parser;

import android.text.TextUtils;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.beans.NovelBean;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.DateUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class EpisodeFetcher {
	private static final String TAG = "EpisodeFetcher";
	/**
	 * Captures the episode number from a link path: for example, /n1234ab/5/ gives group 1 as 5.
	 */
	private static final Pattern PATTERN_PAGE_LINK = Pattern.compile("/n\\d{4}[a-z]+/(\\d+)/");
	private final DateUtil.DateParser mDateParser = new DateUtil.DateParser();
	private final String html;
	private final String ncode;
	private final NovelBean episode;
	private String chapterTitle;
	private HtmlParser parser;
	private boolean isChapter;
	private int chapter;
	private int mIndex;
	private boolean mIsShort;
	
	public EpisodeFetcher(String html, ListBean listBean) throws ParseException {
		this.html = html;
		this.ncode = listBean.getNcode();
		// A short work has no index to parse, so its one episode comes entirely from the list
		// entry, with both dates set to the entry's update time.
		if (listBean.isShort()) {
			mIsShort = true;
			episode = new NovelBean();
			episode.setNcode(listBean.getNcode());
			episode.setNumber(listBean.getAllNo());
			episode.setStatusFlg("0");
			episode.setSubtitle(listBean.getTitle());
			try {
				String date = mDateParser.parse(listBean.getUpdateDatetime(), '/', false);
				episode.setRegistDate(date);
				episode.setUpdateDate(date);
			} catch (ParseException e) {
				CommonUtil.log(this, "date parse error: updatedAt[" + listBean.getUpdateDatetime() + "] " + listBean, e);
				// Logged with the entry for context, then rethrown so the caller sees the failure.
				throw e;
			}
			return;
		}
		
		try {
			parser = new HtmlParser();
			parser.setInput(html);
			if (!parser.seekNextStartTag("body") || !parser.seekNextClass("index_box")) {
				throw new RuntimeException("Unknown format index page: Class 'index_box' not found");
			}
			// Fixes the index_box depth as the floor, so no later search runs past the end of that
			// element.
			parser.setBaseDepth();
		} catch (XmlPullParserException | IOException e) {
			throw new RuntimeException(e);
		}
		
		episode = new NovelBean();
		chapter = 0;
		mIndex = 0;
	}
	
	public String getChapterTitle() {
		return chapterTitle;
	}
	
	public boolean moveNext() throws ParseException {
		if (mIsShort) {
			// A short work yields exactly one entry: the first call returns true and every later
			// call returns false.
			if (mIndex == 0) {
				++mIndex;
				return true;
			}
			
			return false;
		}
		
		String className;
		try {
			while (parser.seekNextStartTag()) {
				className = parser.className();
				++mIndex;
				if ("chapter_title".equals(className)) {
					isChapter = true;
					parseChapter(parser);
					// The counter goes up after the heading is parsed, so episodes after the first
					// heading carry 1, and episodes before any heading carry 0.
					++chapter;
					return true;
				} else if ("novel_sublist2".equals(className)) {
					isChapter = false;
					parseEpisode(parser);
					return true;
				}
			}
		} catch (XmlPullParserException | IOException e) {
			// Parser faults are wrapped as unchecked exceptions; only date errors escape as
			// ParseException.
			throw new RuntimeException("Index html parse error: " + parserInfo() + " " + parser.description(), e);
		}
		
		return false;
	}
	
	private String parserInfo() {
		return "ncode=" + ncode + " chapter=" + chapter + " number=" + episode.getNumber() + " " + parser.description();
	}
	
	private void parseChapter(HtmlParser parser) throws IOException, XmlPullParserException {
		if (parser.seekNextText()) {
			chapterTitle = parser.text();
		} else {
			throw new RuntimeException("Unknown format index page: Chapter title not found. " + parserInfo());
		}
	}
	
	private void parseEpisode(HtmlParser parser) throws IOException, ParseException, XmlPullParserException {
		// The depth recorded at the last handled event bounds the class searches below, so they
		// stop once the parser leaves that level.
		int depth = parser.depth();
		
		// class="subtitle"
		if (!parser.seekNextClass(depth, "subtitle")) {
			throw new RuntimeException("Unknown format index page: Class 'subtitle' not found. " + parserInfo());
		}
		
		// <a>
		if (!parser.seekNextChildStartTag("a")) {
			throw new RuntimeException("Unknown format index page: Class 'subtitle' not found. " + parserInfo());
		}
		
		// a#href:/ncode/number/
		String href = parser.attr("href");
		if (href == null) {
			throw new RuntimeException("Unknown format index page: Attr 'href' not found. " + parserInfo());
		}
		
		Matcher m = PATTERN_PAGE_LINK.matcher(href);
		if (!m.find()) {
			throw new RuntimeException("Unknown format index page: Attr 'href' is not supported format. href=" + href + " " + parserInfo());
		}
		
		String number = m.group(1);
		if (number == null) {
			throw new RuntimeException("Unknown format index page: Attr 'href' has no number. href=" + href + " " + parserInfo());
		}
		
		// The group holds digits only, so parseInt fails only when the number exceeds int range.
		episode.setNumber(Integer.parseInt(number));
		
		// <a> > text
		if (!parser.seekNextText()) {
			throw new RuntimeException("Unknown format index page: Episode title not found. " + parserInfo());
		}
		
		String subtitle = parser.text();
		if (TextUtils.isEmpty(subtitle)) {
			throw new RuntimeException("Unknown format index page: Episode title not found. " + parserInfo());
		}
		
		episode.setSubtitle(subtitle);
		
		// class="long_update"
		if (!parser.seekNextClass(depth, "long_update")) {
			throw new RuntimeException("Unknown format index page: Class 'long_update' not found. " + parserInfo());
		}
		
		if (!parser.seekNextText()) {
			throw new RuntimeException("Unknown format index page: Tag class='long_update' has no text. " + parserInfo());
		}
		
		String registeredAt = parser.text();
		try {
			registeredAt = mDateParser.parse(registeredAt, '/', false);
		} catch (ParseException e) {
			CommonUtil.log(this, "Date parse error: registeredAt[" + registeredAt + "] at " + parserInfo(), e);
			throw e;
		}
		// A missing or unparseable update date leaves this empty, whereas a bad registration date
		// aborts.
		String updatedAt = "";
		// The update date comes from the title attribute of a span inside the long_update element,
		// when one exists.
		if (parser.seekNextChildStartTag("span")) {
			try {
				updatedAt = mDateParser.parse(parser.attr("title"), '/', false);
			} catch (ParseException e) {
				updatedAt = "";
			}
		}
		
		episode.setNcode(ncode);
		episode.setChapter(chapter);
		episode.setRegistDate(registeredAt);
		episode.setUpdateDate(updatedAt);
	}
	
	public NovelBean getEpisode() {
		return episode;
	}
	
	public boolean isChapter() {
		return isChapter;
	}
	
	public int getChapter() {
		return chapter;
	}
}
