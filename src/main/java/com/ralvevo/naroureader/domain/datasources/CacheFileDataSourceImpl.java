/*
 * Keeps each saved list as a numbered serialized file in one directory and reads the files back in
 * number order.
 */
package com.ralvevo.naroureader.domain.datasources;

import androidx.core.util.Consumer;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.SerializeUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class CacheFileDataSourceImpl implements CacheFileDataSource {

    @Override
    public void clear(File dir) {
        CommonUtil.delete(dir);
    }

    @Override
    public void save(File dir, List<ListBean> listBeans) {
        final ListBean[] data = new ListBean[listBeans.size()];
        listBeans.toArray(data);
        String basename;
        // The new file is named after the count of entries already in dir: a new or empty dir
        // gives "0", and two files give "2". This assumes dir holds only these files. mkdir
        // creates only the last directory level, and if it fails nothing is saved.
        if (dir.exists()) {
            File[] files = dir.listFiles();
            basename = files == null ? "0" : String.valueOf(files.length);
        } else if (dir.mkdir())
            basename = "0";
        else
            return;
        File file = new File(dir, basename);
        try {
            SerializeUtil.save(file, data);
        } catch (IOException ignored) {
        }
    }

    @Override
    public void load(File dir, Consumer<List<ListBean>> handler) {
        if (!dir.exists()) return;
        int idx = 0;
        File file = new File(dir, String.valueOf(idx++));
        // Reads "0", "1", and so on until a name is missing, so a gap ends loading. Null or empty
        // arrays are not passed to the handler.
        while (file.exists()) {
            ListBean[] data = (ListBean[]) SerializeUtil.load(file);
            if (data != null && data.length > 0)
                handler.accept(Arrays.asList(data));
            file = new File(dir, String.valueOf(idx++));
        }
    }
}
