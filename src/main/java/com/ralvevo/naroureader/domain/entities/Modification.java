/*
 * One entry in a list of changed novels, kept as a JSONObject with five string keys. It is either
 * copied from a received object, keeping only the known keys, or built from a ListBean. The
 * accessors read the keys back and throw JSONException when a key is missing.
 */
package com.ralvevo.naroureader.domain.entities;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.utils.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 変更された小説リストの要素
 */
public class Modification extends JSONObject {
    // JSONキー
    private static final String JSON_KEY_N_CODE = "ncode";
    private static final String JSON_KEY_SITE = "site";
    private static final String JSON_KEY_STATE = "state";
    private static final String JSON_KEY_UPDATED_AT = "updatedAt";
    private static final String JSON_KEY_MODIFIED_AT = "modifiedAt";
    // 状態種別定義
    private static final String STATE_NORMAL = "0";
    private static final String STATE_DELETED = "1";
    // JSONキー一覧
    private static final String[] JSON_KEYS = {
            JSON_KEY_N_CODE, JSON_KEY_SITE, JSON_KEY_STATE,
            JSON_KEY_UPDATED_AT, JSON_KEY_MODIFIED_AT
    };

    public Modification(final JSONObject src) throws JSONException {
        // Copies only those JSON_KEYS that src holds and drops every other key.
        super(src, JSON_KEYS);
    }

    /**
     * Fills ncode, site, state and updatedAt from the bean. modifiedAt is not written, so
     * modifiedAt() on an instance made this way throws JSONException.
     */
    public Modification(final ListBean bean) throws JSONException {
        put(JSON_KEY_N_CODE, bean.getNcode());
        put(JSON_KEY_SITE, bean.getDiv());
        // A deleted bean is stored as state "1" and any other as "0". isDeleted compares against
        // the same constant.
        put(JSON_KEY_STATE, bean.isDeleted() ? STATE_DELETED : STATE_NORMAL);
        put(JSON_KEY_UPDATED_AT, CommonUtil.nvl(bean.getRevisionUpdateDatetime(), bean.getUpdateDatetime()));
    }

    public String nCode() throws JSONException {
        return getString(JSON_KEY_N_CODE);
    }
    public String site() throws JSONException {
        return getString(JSON_KEY_SITE);
    }
    public String state() throws JSONException {
        return getString(JSON_KEY_STATE);
    }
    public String updatedAt() throws JSONException {
        return getString(JSON_KEY_UPDATED_AT);
    }
    public String modifiedAt() throws JSONException {
        return getString(JSON_KEY_MODIFIED_AT);
    }

    /** 小説自体の削除が実施されたか */
    public boolean isDeleted() throws JSONException {
        return STATE_DELETED.equals(state());
    }
}
