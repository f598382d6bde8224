/*
 * Parses the HTML of a novel's index page for a ListBean. The constructor extracts the author's
 * user id with a regex and throws ParseException when none is found. When the URL needs age
 * authentication, it only sets needAgeAuth instead. getSuggestNovelList groups linked ncodes by
 * keyword through NarouApiManager.spoilUrl. episodeFetcher lazily builds one EpisodeFetcher, a
 * cursor that walks chapter headings and episode rows in page order.
 */
package com.ralvevo.naroureader;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.beans.NovelBean;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.DateUtil;
import com.ralvevo.naroureader.utils.NarouApiManager;
import com.ralvevo.naroureader.utils.StringUtil;

import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class NovelHtmlObject {
    /**
     * Captures the shortest non-whitespace run between mypage.syosetu.com/ and the next slash,
     * after an optional leading x. For example, ".../mypage.syosetu.com/12345/" yields 12345. The
     * dots are unescaped and match any character.
     */
    private static final String RE_USER_ID = "x?mypage.syosetu.com/([\\S]+?)/";

    private String html;
    private String userId;
    public boolean needAgeAuth;
    private ListBean bean;
    private EpisodeFetcher mEpisodeFetcher;

    public NovelHtmlObject(ListBean bean, String html, URL url) throws ParseException {
        if (ApiUtil.isNeedAgeAuth(url)) {
            // Callers must check needAgeAuth first. On this path bean and html stay null, so
            // episodeFetcher would throw NullPointerException.
            needAgeAuth = true;
            return;
        }
        String ncode = bean.getNcode();
        this.bean = bean;
        this.html = html;
        userId = spoilUserId();
        if (null == userId) {
            String title = CommonUtil.titleFromHTML(html);
            throw new ParseException("user id not found: ncode[" + ncode + "] title[" + title + "]", 0);
        }
    }

    private String spoilUserId() {
        // Compiled on each call. The first match in the page wins, so the first mypage link found
        // becomes the user id.
        Matcher matcher = Pattern.compile(RE_USER_ID).matcher(html);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Keys are whatever keyword NarouApiManager reports for each link. Within one keyword,
     * duplicate ncodes are skipped and first-seen order is kept.
     */
    public Map<String, List<String>> getSuggestNovelList() {
        Map<String, List<String>> suggestNovelList = new HashMap<>();
        NarouApiManager.ItemSpoiledHandler handler = (keyword, ncode) -> {
            List<String> novelList = suggestNovelList.get(keyword);
            if (null == novelList) {
                novelList = new ArrayList<>();
                suggestNovelList.put(keyword, novelList);
            }
            if (!novelList.contains(ncode)) {
                novelList.add(ncode);
            }

            return true;
        };

        NarouApiManager.spoilUrl(html, handler);

        return suggestNovelList;
    }

    public EpisodeFetcher episodeFetcher() throws ParseException {
        // Cached so that repeated calls share one cursor and its position. A fetcher that has
        // already been advanced is never reset.
        if (null == mEpisodeFetcher) {
            mEpisodeFetcher = new EpisodeFetcher(html, bean);
        }

        return mEpisodeFetcher;
    }

    /**
     * Cursor over the table of contents. Call moveNext, use isChapter to tell what the current
     * item is, and call getEpisode only for non-chapter items. A short work yields exactly one
     * episode built from the ListBean, without parsing HTML.
     */
    public static class EpisodeFetcher {
        private final DateUtil.DateParser mDateParser = new DateUtil.DateParser();
        /**
         * One NovelBean is reused for every long-work episode, so each getEpisode call overwrites
         * the previous result. Callers that keep episodes must copy them before moving on.
         */
        private final NovelBean mEpisode;
        /**
         * Matches a path such as /n1234ab/15/ and captures the episode number 15.
         */
        private static final Pattern PATTERN_PAGE_LINK = Pattern.compile("/n\\d{4}[a-z]+/(\\d+)/");

        private boolean mIsShort;
        private Elements mElements;

        private boolean mIsChapter;
        private Element mChapterElement;
        /**
         * Next position in mElements for long works. For short works it is 0 before the single
         * moveNext and 1 after it.
         */
        private int mIndex;
        /**
         * Number of chapter headings passed so far. Episodes that come before any heading get
         * chapter 0.
         */
        private int mChapter;
        private Element mEpisodeElement;
        private String mNCode;

        EpisodeFetcher(String html, ListBean bean) throws ParseException {
            if (bean.isShort()) {
                // A short work becomes one episode whose number is the bean's allNo, whose
                // subtitle is its title, and whose registered and updated dates are both its
                // update time.
                mIsShort = true;
                NovelBean episode = new NovelBean();
                mEpisode = episode;

                episode.setNcode(bean.getNcode());
                episode.setNumber(bean.getAllNo());
                episode.setStatusFlg("0");
                episode.setSubtitle(bean.getTitle());

                try {
                    String date = mDateParser.parse(bean.getUpdateDatetime(), '/', false);
                    episode.setRegistDate(date);
                    episode.setUpdateDate(date);
                } catch (ParseException e) {
                    CommonUtil.log(this, "date parse error: updatedAt[" + bean.getUpdateDatetime() + "] " + bean, e);

                    // Logs the bean and rethrows, so construction fails rather than producing an
                    // undated episode.
                    throw e;
                }
            } else {
                // Walks only the direct children of the first .index_box element. A page without
                // one throws ParseException here.
                mElements = firstOrThrow(Jsoup.parse(html), ".index_box").children();
                mEpisode = new NovelBean();
                mChapter = 0;
                mIndex = 0;
                mNCode = bean.getNcode();
            }
        }

        /**
         * Turns an empty selection into a checked ParseException that names the selector, instead
         * of letting a null flow on. Offset 0 carries no position meaning.
         */
        private Element firstOrThrow(Element parent, String css) throws ParseException {
            Element result = parent.select(css).first();
            if (null == result) {
                throw new ParseException("CSS selector of '" + css + "' returns empty", 0);
            }
            return result;
        }

        public String getChapterTitle() {
            // While walking the episodes under a heading, this still returns that heading's text.
            // Before the first heading it returns null.
            return mChapterElement != null ? mChapterElement.ownText() : null;
        }

        public boolean moveNext() {
            if (mIsShort) {
                // The single short-work item is reported once. mIsChapter stays false, so it reads
                // as an episode.
                if (mIndex == 0) {
                    ++mIndex;
                    return true;
                }
                return false;
            }

            while (mIndex < mElements.size()) {
                Element e = mElements.get(mIndex);
                ++mIndex;
                // Element.className() returns the whole class attribute, so an element with extra
                // classes matches neither branch and is skipped. Any other child is also skipped,
                // and the loop continues.
                if ("chapter_title".equals(e.className())) {
                    mIsChapter = true;
                    mChapterElement = e;
                    // Numbering starts at 1 for the first heading.
                    ++mChapter;

                    return true;
                } else if ("novel_sublist2".equals(e.className())) {
                    mIsChapter = false;
                    mEpisodeElement = e;

                    return true;
                }
            }

            return false;
        }

        /**
         * Call only after moveNext returned true and isChapter is false. Otherwise mEpisodeElement
         * refers to an earlier row or is null.
         */
        public NovelBean getEpisode() throws ParseException {
            if (mIsShort) {
                return mEpisode;
            }

            Element linkElem = firstOrThrow(mEpisodeElement, ".subtitle a");
            String subtitle = linkElem.ownText();
            mEpisode.setSubtitle(StringUtil.unescapeHtml(subtitle));

            String href = linkElem.attr("href");
            Matcher matcher = PATTERN_PAGE_LINK.matcher(href);
            // find() accepts the first matching segment anywhere in href. A link of any other
            // shape raises an unchecked RuntimeException, unlike the ParseException thrown for
            // missing elements.
            if (!matcher.find()) {
                throw new RuntimeException("unknown format index page: ncode[" + mNCode + "] href=" + href);
            }

            String number = matcher.group(1);
            if (number == null) {
                throw new RuntimeException("unknown format index page: ncode[" + mNCode + "] number not found");
            }
            // The capture holds only digits, so parseInt fails only for a value above
            // Integer.MAX_VALUE.
            mEpisode.setNumber(Integer.parseInt(number));

            Element updateElem = firstOrThrow(mEpisodeElement, ".long_update");
            String at;
            try {
                // The own text of .long_update gives the registered date. A parse failure is
                // logged with ncode and chapter, then rethrown.
                at = mDateParser.parse(updateElem.ownText(), '/', false);
            } catch (ParseException e) {
                CommonUtil.log(this, "date parse error: registeredAt[" + updateElem.ownText() + "] at " + mNCode + ":" + mChapter, e);
                throw e;
            }

            String up;
            // The updated date comes from the title attribute of the first span inside
            // .long_update. A missing span or an unparsable title gives an empty string rather
            // than an error.
            Node upNode = updateElem.select("span").first();
            if (null != upNode) {
                try {
                    up = mDateParser.parse(upNode.attr("title"), '/', false);
                } catch (ParseException e) {
                    up = "";
                }
            } else {
                up = "";
            }

            mEpisode.setNcode(mNCode);
            mEpisode.setChapter(mChapter);
            mEpisode.setRegistDate(at);
            mEpisode.setUpdateDate(up);

            return mEpisode;
        }

        public boolean isChapter() {
            return mIsChapter;
        }

        public int getChapter() {
            return mChapter;
        }
    }
}
