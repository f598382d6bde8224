/*
 * Holds per-list cache options: a preload count, a size, and a cacheMode int whose flags (auto
 * cache, auto delete, auto complete, use default) are read and written through CommonUtil with
 * keys 1, 2, 4 and 8. Instances come from a ListBean, from GS.gs() values, or from explicit
 * arguments. A shared default instance is kept in a static field.
 */
package com.ralvevo.naroureader.settings;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.utils.CommonUtil;

import java.io.Serializable;

public class CacheSetting implements Serializable, Cloneable {
    /**
     * Filled lazily by getDefault with a GS.gs()-based instance unless setDefault has stored one;
     * after setDefault(null), the next getDefault builds a fresh one.
     */
    private static CacheSetting sDefault;

    public static CacheSetting getDefault() {
        if (sDefault == null)
            sDefault = new CacheSetting();
        return sDefault;
    }

    public static void setDefault(CacheSetting defaultSetting) {
        sDefault = defaultSetting;
    }

    /**
     * Copies the bean's cacheMode as a whole, so its use-default flag carries over too.
     */
    public CacheSetting(ListBean bean) {
        this.cachePreload = bean.getCachePreload();
        this.cacheSize = bean.getCacheSize();
        this.setCacheMode(bean.getCacheMode());
    }

    public CacheSetting() {
        this(GS.gs().getCachePreload(),
                GS.gs().getCacheSize(),
                GS.gs().isCacheAutoComplete(),
                GS.gs().isCacheAutoGet(),
                GS.gs().isCacheAutoDelete());
    }

    /**
     * cacheMode starts at 0 and setUseDefault is not called here, so the use-default flag comes
     * only from that starting value.
     */
    public CacheSetting(int preload, int size, boolean autoComplete, boolean autoCache, boolean autoDelete) {
        this.cachePreload = preload;
        this.cacheSize = size;
        this.setAutoComplete(autoComplete);
        this.setAutoCache(autoCache);
        this.setAutoDelete(autoDelete);
    }

    public int getCachePreload() {
        return cachePreload;
    }

    public void setCachePreload(int cachePreload) {
        this.cachePreload = cachePreload;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public int getCacheMode() {
        return cacheMode;
    }

    public void setCacheMode(int cacheMode) {
        this.cacheMode = cacheMode;
    }

    public boolean isAutoCache() {
        return getBit(1);
    }

    /**
     * The static overloads test a raw mode int, such as the value from ListBean.getCacheMode(),
     * without building an instance.
     */
    public static boolean isAutoCache(int cacheMode) {
        return CommonUtil.getBit(cacheMode, 1);
    }

    public void setAutoCache(boolean autoCache) {
        setBit(1, autoCache);
    }

    public boolean isAutoDelete() {
        return getBit(2);
    }

    public static boolean isAutoDelete(int cacheMode) {
        return CommonUtil.getBit(cacheMode, 2);
    }

    public void setAutoDelete(boolean autoDelete) {
        setBit(2, autoDelete);
    }

    public boolean isAutoComplete() {
        return getBit(4);
    }

    public static boolean isAutoComplete(int cacheMode) {
        return CommonUtil.getBit(cacheMode, 4);
    }

    public void setAutoComplete(boolean autoComplete) {
        setBit(4, autoComplete);
    }

    public boolean isUseDefault() {
        return getBit(8);
    }

    public void setUseDefault(boolean useDefault) {
        setBit(8, useDefault);
    }

    private void setBit(int bitPos, boolean value) {
        this.cacheMode = CommonUtil.setBit(this.cacheMode, bitPos, value);
    }

    private boolean getBit(int bitPos) {
        return CommonUtil.getBit(this.cacheMode, bitPos);
    }

    @Override
    public CacheSetting clone() {
        CacheSetting result;
        try {
            result = (CacheSetting) super.clone();
        } catch (CloneNotSupportedException e) {
            result = new CacheSetting();
            result.cachePreload = this.cachePreload;
            result.cacheSize = this.cacheSize;
            result.cacheMode = this.cacheMode;
        }
        return result;
    }

    private int cachePreload;
    private int cacheSize;
    private int cacheMode;
}
