/*
 * Declares a directory-backed cache of ListBean lists: clear it, append one list, or read every
 * saved list back.
 */
package com.ralvevo.naroureader.domain.datasources;

import androidx.core.util.Consumer;

import com.ralvevo.naroureader.beans.ListBean;

import java.io.File;
import java.util.List;

public interface CacheFileDataSource extends DataSource {
    void clear(File dir);

    void save(File dir, List<ListBean> listBeans);

    void load(File dir, Consumer<List<ListBean>> handler);
}
