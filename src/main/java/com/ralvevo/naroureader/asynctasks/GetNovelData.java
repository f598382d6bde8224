/*
 * Fetches novel metadata from the API by sending ncodes in batches of up to 300 joined with "-",
 * with each response parsed as a JSONArray. get() groups the input beans by API type and queries
 * "novelapi" first, then "novel18api". When useNovelApi is set, novelapi beans missing from the
 * novelapi response are retried against novel18api. The returned map keeps the input order, and
 * entries not found in any response stay null.
 */
package com.ralvevo.naroureader.asynctasks;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;

import com.ralvevo.naroureader.IgnoreException;
import com.ralvevo.naroureader.beans.INcodeBean;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.http.HttpGet;
import com.ralvevo.naroureader.settings.CacheSetting;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.naroureader.utils.BlockIterator;
import com.ralvevo.naroureader.utils.NarouApiManager;
import com.ralvevo.naroureader.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNovelData {
    private final HttpGet httpGet;

    public GetNovelData(HttpGet httpGet) {
        this.httpGet = httpGet;
    }

    public Map<String, JSONObject> getMapFromNCode(String apiType, String query, List<String> list) throws IOException, InterruptedException, JSONException {
        // The ncodes are already strings, so the mapper passes them through unchanged.
        List<JSONArray> jsonArrays = getJSONArray(apiType, query, list, this::fromString);

        Map<String, JSONObject> map = new HashMap<>();
        for (JSONArray jsonArray : jsonArrays) {
            // Merged across batches, so a code appearing in several responses keeps the last
            // batch's object.
            Map<String, JSONObject> jsonObjectMap = NarouApiManager.jsonToNCodeMap(jsonArray);
            map.putAll(jsonObjectMap);
        }
        return map;
    }

    private <T> List<JSONArray> getJSONArray(String apiType, String query, List<T> queryList,
                                             Function<T, String> nCodeMap) throws IOException, InterruptedException, JSONException {
        // A null or empty input sends no request and yields an empty list.
        if (queryList == null || queryList.size() == 0) return new ArrayList<>(0);

        // The capacity uses the same 300 as the batch size, e.g. 650 codes give room for 3
        // responses.
        List<JSONArray> list = new ArrayList<>(queryList.size() / 300 + 1);
        final BlockIterator<T, String> iterator = new BlockIterator<>(300, queryList, nCodeMap);
        while (iterator.hasNext()) {
            List<String> subList = iterator.next();
            String params = StringUtil.join("-", subList);
            String url = ApiUtil.getApiString(apiType, query) + params;
            String responseText = httpGet.get(url);
            // An empty response aborts the whole fetch with IgnoreException instead of returning
            // the batches already read.
            if (TextUtils.isEmpty(responseText)) {
                throw new IgnoreException();
            }
            JSONArray jsonArray = new JSONArray(responseText);
            list.add(jsonArray);
        }
        return list;
    }

    private List<ListBean> getListByApiType(Map<String, List<ListBean>> map, String key) {
        List<ListBean> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        return list;
    }

    private void updateMap(@NonNull Map<String, ListBean> resultMap, @NonNull Map<String, ListBean> novelApiMap, String apiType, CacheSetting cacheSetting, List<JSONArray> jsonArrays) throws JSONException {
        for (JSONArray jsonArray : jsonArrays) {
            //noinspection ForLoopReplaceableByForEach
            for (int i = 1; i < jsonArray.length(); i++) {
                JSONObject novel = jsonArray.getJSONObject(i);
                ListBean bean = new ListBean();
                bean.setSerializeStory(true);
                bean.setCacheSetting(cacheSetting);
                NarouApiManager.updateListBean(bean, novel, apiType);
                resultMap.put(bean.getNcode(), bean);
                // Removing the ncode marks it as found, so it is not resent to novel18api.
                novelApiMap.remove(bean.getNcode());
            }
        }
    }

    /**
     * 各APIからリストの詳細を取得
     *
     * @param listBeans リスト情報
     * @return 各APIのリスト情報
     * @throws IOException
     */
    public Map<String, ListBean> get(List<ListBean> listBeans, boolean useNovelApi) throws IOException, InterruptedException, JSONException {
        // それぞれの情報を各APIから取得
        Map<String, List<ListBean>> apiListBeans = new HashMap<>();
        // The null placeholders fix each ncode's position in input order before any response
        // arrives, and a duplicate ncode keeps its first position.
        Map<String, ListBean> map = new LinkedHashMap<>(listBeans.size());
        Map<String, ListBean> novelApiMap = new HashMap<>(listBeans.size());
        for (ListBean bean : listBeans) {
            map.put(bean.getNcode(), null);// 順番を保持するため初期値を入れる

            String apiType = bean.getApiType();
            getListByApiType(apiListBeans, apiType).add(bean);
            if (useNovelApi && "novelapi".equals(apiType)) {
                novelApiMap.put(bean.getNcode(), bean);
            }
        }
        CacheSetting cacheSetting = new CacheSetting();

        // 小説家になろうAPIの情報を更新
        List<ListBean> novelBeanList = apiListBeans.get("novelapi");
        // novelBeanList is null when no bean uses novelapi, and getJSONArray then returns an empty
        // list.
        List<JSONArray> novelJsonList = getJSONArray("novelapi", "&ncode=", novelBeanList, this::fromNCodeBean);
        updateMap(map, novelApiMap, "novelapi", cacheSetting, novelJsonList);

        // ノクターンノベルズAPIの情報を更新
        List<ListBean> nocturneBeanList = getListByApiType(apiListBeans, "novel18api");
        if (useNovelApi) {
            // At this point novelApiMap holds only novelapi beans that the novelapi query did not
            // return, and they are appended to the novel18api request.
            nocturneBeanList.addAll(novelApiMap.values());
        }
        List<JSONArray> nocturneJsonList = getJSONArray("novel18api", "&ncode=", nocturneBeanList, this::fromNCodeBean);
        updateMap(map, novelApiMap, "novel18api", cacheSetting, nocturneJsonList);

        // Beans absent from every response are left with a null value.
        return map;
    }

    private String fromNCodeBean(Object obj) {
        // The cast relies on every list element passed to getJSONArray implementing INcodeBean.
        INcodeBean bean = (INcodeBean) obj;
        return bean.getNcode();
    }

    private String fromString(String str) {
        return str;
    }
}
