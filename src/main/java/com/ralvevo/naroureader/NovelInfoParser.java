/*
 * Fills a ListBean from a novel's info page with one large regex match. Each captured group maps
 * to a field through the Group enum, whose ordinal plus one is the group number. parse derives the
 * novel type and episode count from the optional total count, and the end flag from the matched
 * type id. The update time is the last-update date, or the first date when that is absent. The
 * genre code comes from a reverse lookup of the genre name in ApiUtil's tables. A page the pattern
 * does not match raises ParseException carrying the page title.
 */
package com.ralvevo.naroureader;

import android.text.TextUtils;
import android.util.SparseArray;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.DateUtil;
import com.ralvevo.naroureader.utils.StringUtil;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NovelInfoParser {
    /**
     * Groups are positional, so adding or removing any capturing parenthesis shifts every later
     * number and must be mirrored in Group. Groups inside parts followed by ? are optional and may
     * be null, such as the count, keyword, last-update and point groups.
     */
    private static final String RE_PATTERN = "<.+? id=\"contents_main\".*?>" +
           "\\s*?<.+? id=\"ncode\".*?>" +
           "[\\s\\S]*?" +
           "<a href=\".*?//(ncode|novel18)\\.syosetu\\.com/([n]\\d{4}[a-z]+?)/\">(.+?)</a>" +
           "[\\s\\S]*?" +
           "<.+? id=\"(noveltype|noveltype_notend)\">.+?</.+?>(全([,\\d]+?)部分)?" +
           "[\\s\\S]+?<th class=\"ex\">あらすじ</th>\\s*<td class=\"ex\">([\\s\\S]+?)</td>" +
           "[\\s\\S]*?<th>作者名</th>\\s*?<td>(.+?)\\s*?</td>" +
           "[\\s\\S]*?(<th>キーワード</th>\\s*<td>([\\s\\S]+?)</td>[\\s\\S]*?)?" +
           "(<th>ジャンル</th>\\s*<td>(.+?)</td>|<th>掲載サイト</th>\\s*<td>.+?\\((.+?)\\)</td>)" +
           "[\\s\\S]*?<th>掲載日</th>\\s*<td>([0-9年月日時分秒:/\\-\\s]+?)</td>\\s*</tr>" +
           "\\s*(<tr>\\s*<th>最[新終].+?日</th>\\s*<td>([0-9年月日時分秒:/\\-\\s]+?)</td>\\s*</tr>)?" +
           "[\\s\\S]*?(<th>評価ポイント</th>\\s*<td>\\s*(([0-9,]+?)pt[\\s\\S]+?|[\\s\\S]+?)</td>[\\s\\S]*?)?" +
           "</table>" +
           "[\\s\\S]*?" +
           "<a href=\".*?//x?mypage.syosetu.com/(.+?)/\">作者X?マイページ</a>";

    private static final Pattern NovelInfo = Pattern.compile(RE_PATTERN);

    /**
     * Declaration order must match the pattern's capturing groups exactly. Server is group 1 and
     * UserId is group 20.
     */
    private enum Group {
        Server,         // 1
        NCode,          // 2
        Title,          // 3
        NovelType,      // 4
        DummyAllCount,  // *5
        AllCount,       // 6        全 n 部分(連載中)
        Story,          // 7
        Writer,         // 8
        KeywordsDummy,  // *9
        Keywords,       // *10
        GenreDummy,     // *11
        Genre,          // 12
        NocGenre,       // 13
        FirstUp,        // 14
        DummyLastUp,    // *15
        LastUp,         // 16
        DummyPoint,     // *17
        DummyPointInner,// *18
        Point,          // 19       評価 pt
        UserId,         // 20
    }

    public static void parse(ListBean bean, String html) throws ParseException {
        Matcher matcher = NovelInfo.matcher(html);
        if (!matcher.find()) {
            String title = CommonUtil.titleFromHTML(html);
            throw new ParseException("unknown format: title[" + title + "]", -1);
        }

        bean.setNcode(group(matcher, Group.NCode));

        String total = group(matcher, Group.AllCount);
        boolean inset;
        // With no count, the work is treated as short: type "2" and one episode. Otherwise it is
        // type "1", and the count loses its commas, so "1,234" gives 1234.
        if (inset = (TextUtils.isEmpty(total))) {
            bean.setNovelType("2");
            bean.setAllNo(1);
        } else {
            bean.setNovelType("1");
            bean.setAllNo(Integer.parseInt(total.replace(",", "")));
        }

        // A match of id noveltype gives "0", and noveltype_notend gives "1".
        String endFlg = "noveltype".equals(group(matcher, Group.NovelType)) ? "0" : "1";
        bean.setEndFlg(endFlg);

        // The last-update row is optional, so the first-posted date stands in. Update and batch
        // times receive the same value.
        String updateDatetime = group(matcher, Group.LastUp);
        if (TextUtils.isEmpty(updateDatetime)) {
            updateDatetime = DateUtil.parse(group(matcher, Group.FirstUp));
        } else {
            updateDatetime = DateUtil.parse(updateDatetime);
        }
        bean.setUpdateDatetime(updateDatetime);
        bean.setBatchDatetime(updateDatetime);

        // The keyword group is optional, and an absent group gives an empty string. Newlines are
        // removed before tags are stripped and the text is trimmed.
        String keyword = group(matcher, Group.Keywords) != null ? parseText(group(matcher, Group.Keywords).replace("\n", "")).trim() : "";
        bean.setKeyword(keyword);

        bean.setTitle(parseText(group(matcher, Group.Title)));

        bean.setWriter(parseText(group(matcher, Group.Writer)));

        bean.setUserId(group(matcher, Group.UserId));

        // Any server other than ncode selects the NocGenre table and reads group 13 from the
        // site-name branch instead of genre group 12.
        boolean isNoc = !"ncode".equals(group(matcher, Group.Server));

        int genre;
        SparseArray<String> genreList;
        String name;
        if (isNoc) {
            genreList = ApiUtil.Genre.NocGenre;
            name = group(matcher, Group.NocGenre).replace("ボーイズラブ", "BL");
        } else {
            genreList = ApiUtil.Genre.NormalGenre;
            name = group(matcher, Group.Genre);
        }
        // Linear search by value; for example, if name equals valueAt(3), genre becomes keyAt(3).
        // An unmatched name leaves genre 0.
        int i = 0;
        for (; i < genreList.size(); ++i) {
            if (genreList.valueAt(i).equals(name)) {
                break;
            }
        }
        if (i >= genreList.size()) {
            genre = 0;
        } else {
            genre = genreList.keyAt(i);
        }
        bean.setGenre(genre);

        String story = group(matcher, Group.Story);
        story = parseText(story);
        bean.setStory(story);

        // Depends on the genre found above, so it must run after the lookup.
        bean.setDiv(ApiUtil.getDiv(isNoc, genre));

        String point = group(matcher, Group.Point);
        // The point group is set only when the "pt" form matched, otherwise the result is 0.
        // Commas are stripped, so "12,345" gives 12345.
        bean.setPoint(TextUtils.isEmpty(point) ? 0 : Integer.parseInt(point.replace(",", "")));
    }

    private static String group(Matcher matcher, Group group) {
        // Group 0 is the whole match, hence the +1.
        return matcher.group(group.ordinal() + 1);
    }

    private static String parseText(String text) {
        // Tags are removed before unescaping, so escaped angle brackets in the text survive as
        // literal characters instead of being stripped as tags.
        return StringUtil.unescapeHtml(text.replaceAll(StringUtil.RE_HTML_TAG, ""));
    }
}
