/*
 * Describes one cached chapter text file or chapter image by ncode and number, plus icode and code
 * for images. It maps that description to file names, lock names, content URIs and File paths
 * under the chapter's cache directory. Instances come from a pool of five through obtain() and go
 * back through close(), so a reused object keeps its previous fields until init or tryParse sets
 * them. tryParse reads the name and URI forms that the builder methods and toUri write.
 * getFileExists looks for an existing file in each known format before newFile supplies a path to
 * write.
 */
package com.ralvevo.naroureader.utils.cache;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pools;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.NovelBean;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.naroureader.utils.CacheManager;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.StringUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ralvevo.util.IntList;

public class CacheFile implements Closeable {
    /**
     * Holds at most five released objects; a release beyond that drops the object, and releasing
     * one already in the pool throws IllegalStateException.
     */
    private static final Pools.SynchronizedPool sPool
            = new Pools.SynchronizedPool(5);
    public String ncode;
    public int number;
    public boolean isCompressed;
    public boolean isImage;
    public String icode;
    public String code;
    public int version;
    private static String sImageDirName;
    private static String sAuthority;
    private static final String FILE_CACHE_BASE_DIR_NAME = "files";
    private static final String TAG = "CacheFile";

    /**
     * Cached chapter directory; every init sets it and imgDir back to null so the next lookup uses
     * the new ncode.
     */
    File dir;
    private static final String[] EXT = {".gz", ".txt"};
    /**
     * Index into EXT of the extension getFileExists tries first; it follows the last extension
     * found and is not reset by init.
     */
    private int iExt = 0;

    /**
     * Shared scratch buffer for every name-building method on this object, so a builder returned
     * by getFileNameBuilder() is overwritten by the next such call.
     */
    StringBuilder sb = new StringBuilder(0);
    File imgDir;

    /**
     * The returned object may carry fields from its last use; call init or tryParse before reading
     * it.
     */
    public static CacheFile obtain() {
        CacheFile obj = (CacheFile) sPool.acquire();
        if (obj == null) {
            return new CacheFile();
        }
        return obj;
    }

    public static String imageDirName() {
        if (sImageDirName == null)
            sImageDirName = RootModule.k(R.string.directory_name_cache_images);
        return sImageDirName;
    }

    /**
     * 如果不是控制的文件名，返回false
     *
     * @param name
     * @param file
     * @return 如果解析成功返回true
     */
    public static boolean tryParse(String name, @Nullable CacheFile file) {
        // Only the last path component is parsed. Text names have the form {ncode}-{number}.gz or
        // .txt. For "{ncode}-12.txt" the first dash splits off the ncode, the digits up to the
        // last dot give number 12, and isCompressed is false.
        if (name == null || name.length() == 0) {
            return false;
        }
        File f = new File(name);
        name = f.getName();
        int extIdx = name.lastIndexOf(".");
        if (extIdx < 0) {
            return false;
        }

        boolean isCompressed = name.endsWith(".gz");
        boolean isIfs = name.endsWith(".ifs");
        if (isCompressed || name.endsWith(".txt")) {
            int iNumber = name.indexOf("-");
            if (iNumber < 0) {
                return false;
            }
            if (!ApiUtil.isStartsWithNcode(name, iNumber)) {
                return false;
            }
            iNumber++;
            if (!CommonUtil.isDigitsOnly(name, iNumber, extIdx)) {
                return false;
            }
            if (null != file) {
                file.init(
                        name.substring(0, iNumber - 1),
                        Integer.parseInt(name.substring(iNumber, extIdx)),
                        isCompressed
                );
            }
        } else if (name.endsWith(".jpg") || isIfs) {
            // Image and substitute names have the form {ncode}-{number}-{icode}-{code}.jpg or
            // .ifs. icode runs from the second dash to the third, and code from the third dash to
            // the last dot; neither is checked further.
            int iNcode = name.indexOf("-");
            if (iNcode < 0) {
                return false;
            }
            if (!ApiUtil.isStartsWithNcode(name, iNcode)) {
                return false;
            }
            iNcode++;
            int iNumber = name.indexOf("-", iNcode);
            if (iNumber < 0) {
                return false;
            }
            if (!CommonUtil.isDigitsOnly(name, iNcode, iNumber)) {
                return false;
            }
            iNumber++;
            int iExt = name.indexOf("-", iNumber);
            if (iExt < 0) {
                return false;
            }
            // This four-argument init leaves isCompressed as it was.
            if (null != file) {
                file.init(
                        name.substring(0, iNcode - 1),
                        Integer.parseInt(name.substring(iNcode, iNumber - 1)),
                        name.substring(iNumber, iExt),
                        name.substring(iExt + 1, extIdx)
                );
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 如果不是控制的文件名，返回false
     *
     * @param uri Uri
     * @return 如果解析成功返回true
     */
    public static boolean tryParse(Uri uri, CacheFile file) {
        // Reads paths written by toUri. The first segment is a version number, followed by
        // {ncode}/{number}/{ext} for text or {ncode}/{number}/{code}/{icode} for images, where
        // icode must start with 'i'. For "1/{ncode}/5/.gz", version is 1, number 5 and
        // isCompressed true.
        List<String> segs = uri.getPathSegments();
        if (segs == null || segs.isEmpty()) return false;
        String type = segs.get(0);
        if (!StringUtil.isDigitOnly(type)) return false;
        int version = Integer.parseInt(type);
        int cnt = segs.size() - 1;
        String[] path = new String[cnt];
        for (int i = 0; i < cnt; i++) {
            path[i] = segs.get(i + 1);
        }
        if (!ApiUtil.isNcode(path[0])) return false;
        if (!CommonUtil.isDigitsOnly(path[1], 0, path[1].length())) {
            return false;
        }
        if (3 == cnt) {//  /{ncode}/{number}/{isCompressed}
            boolean isCompressed = EXT[0].equals(path[2]);
            if (!isCompressed && !EXT[1].equals(path[2])) return false;
            file.init(path[0], Integer.parseInt(path[1]), isCompressed);
        } else if (4 == cnt) {// /{ncode}/{number}/{code}/{icode}
            if ('i' != path[3].charAt(0)) return false;
            file.init(path[0], Integer.parseInt(path[1]), path[3], path[2]);
        }
        // Set after init because every init resets version to 1.
        file.version = version;
        return true;
    }

    @Override
    public void close() {
        sPool.release(this);
    }

    /**
     * for story
     */
    public CacheFile init(String ncode, int number) {
        return init(ncode, number, null, null);
    }

    public CacheFile init(String ncode, int number, boolean isCompressed) {
        return init(ncode, number, null, null, isCompressed);
    }

    /**
     * An object counts as an image only when both icode and code are non-null; the two-argument
     * init passes nulls and so makes a text descriptor.
     */
    public CacheFile init(String ncode, int number, String icode, String code) {
        this.isImage = null != icode && null != code;
        this.icode = icode;
        this.code = code;
        this.ncode = ncode;
        dir = null;
        imgDir = null;
        this.number = number;
        this.version = 1;
        return this;
    }

    /**
     * for story
     */
    public CacheFile init(String ncode, int number, String icode, String code, boolean isCompressed) {
        CacheFile file = init(ncode, number, icode, code);
        file.isCompressed = isCompressed;
        return file;
    }

    public void setCompressed(boolean b) {
        this.isCompressed = b;
    }

    /**
     * for story
     */
    public static String getLockName(String ncode, int number) {
        return getFileNameBuilder(new StringBuilder(0), ncode, number).toString();
    }

    /**
     * for story
     */
    @NonNull
    public static int[] getExistsNumberList(String ncode) {
        // Image files of a chapter also parse to its number, so a chapter can appear more than
        // once in the result.
        List<File> fileList = getExistsList(ncode);
        IntList numbers = new IntList(fileList.size());
        try (CacheFile file = CacheFile.obtain()) {
            for (File f : fileList) {
                String name = f.getName();
                if (CacheFile.tryParse(name, file)) {
                    numbers.add(file.number);
                }
            }
        }
        return numbers.toArray();
    }

    /**
     * 包含图片
     *
     * @param ncode
     * @return
     */
    public static List<File> getExistsList(String ncode, int number) {
        // Matches "{ncode}-{number}." for the text file and "{ncode}-{number}-" for substitute and
        // old-format image files; the separator after the number keeps chapter 1 from matching
        // "{ncode}-12.txt".
        final String name = getLockName(ncode, number);
        return getExistsList(ncode, new FilenameFilter() {
            private final String text = name + ".";
            private final String image = name + "-";

            @Override
            public boolean accept(File file, String s) {
                return s.startsWith(text) || s.startsWith(image);
            }
        });
    }

    /**
     * 包含图片
     *
     * @param ncode
     * @return
     */
    @NonNull
    public static List<File> getExistsList(String ncode) {
        // Any entry whose name starts with ncode passes, whatever follows it.
        return getExistsList(ncode, (file, s) -> s.startsWith(ncode));
    }

    @NonNull
    public static List<File> getExistsList(String ncode, FilenameFilter filenameFilter) {
        // Only direct entries of the chapter directory are listed, so images inside its image
        // subdirectory are not included. A missing directory or failed listing gives an empty
        // list. Arrays.asList returns a fixed-size list.
        File dir = CacheManager.getCacheDir(ncode);
        if (dir.exists()) {
            File[] files = dir.listFiles(filenameFilter);
            if (files != null) {
                return Arrays.asList(files);
            }
        }
        return Collections.emptyList();
    }

    public static StringBuilder getFileNameBuilder(StringBuilder builder, String ncode, int number) {
        builder.setLength(0);
        builder.append(ncode);
        builder.append("-");
        builder.append(number);
        return builder;
    }

    /**
     * Produces "{ncode}-{number}-{icode}-{code}"; the three-argument overload clears the builder
     * again before writing the ncode.
     */
    public static StringBuilder getFileNameBuilder(StringBuilder builder, String ncode, int number, String icode, String code) {
        builder.setLength(0);
        return getFileNameBuilder(builder, ncode, number)
                .append("-")
                .append(icode)
                .append("-")
                .append(code);
    }

    public StringBuilder getFileNameBuilder() {
        if (isImage) {
            return getFileNameBuilder(sb, ncode, number, icode, code);
        } else {
            return getFileNameBuilder(sb, ncode, number);
        }
    }

    /**
     * 包含图片
     *
     * @return
     */
    public String getLockName() {
        // For images the lock name is "{ncode}-{code}-{icode}", the physical image name without
        // ".jpg", so it ignores number; text uses "{ncode}-{number}".
        if (isImage) {
            sb.setLength(0);
            return sb
                    .append(ncode)
                    .append("-")
                    .append(code)
                    .append("-")
                    .append(icode)
                    .toString();
        } else {
            return getFileNameBuilder(sb, ncode, number).toString();
        }
    }

    @Override
    public String toString() {
        return getLockName();
    }

    public Uri toUri(boolean isStory) {
        // 1/{ncode}/{number}/{ext}
        // 2/{ncode}/[{number}/]{code}/{icode}
        sb.setLength(0);
        // The first segment is 1 for stories and 2 otherwise, and tryParse(Uri) reads it back as
        // version. A compressed text file with number 5 gives "1/{ncode}/5/.gz".
        sb.append(isStory ? 1 : 2).append("/");
        sb.append(ncode).append("/");
        if (isImage) {
            // The number segment is left out when number is zero or negative.
            if (number > 0)
                sb.append(number).append("/");
            sb.append(code).append("/");
            sb.append(icode);
        } else {
            sb.append(number).append("/");
            if (isCompressed) {
                sb.append(EXT[0]);
            } else {
                sb.append(EXT[1]);
            }
        }
        // The authority string is read once and kept in a static field.
        if (sAuthority == null) {
            sAuthority = RootModule.k(R.string.file_provider_authorities);
        }
        Uri.Builder builder = new Uri.Builder()
                .scheme("content")
                .authority(sAuthority)
                .path(sb.toString());
        return builder.build();
    }

    /**
     * 1. 如果已经缓存
     * 返回已经存在的文件。
     */
    public File getFile() {
        File f = getFileExists();
        if (null != f) {
            return f;
        }
        /**
         * 2. 没有缓存。返回新文件的路径。
         */
        return newFile();
    }

    /**
     * 确保缓存目录存在，返回该对象对应的新文件路径（不创建文件）
     */
    public File newFile() {
        // Creates the chapter directory if it is missing; for an image the returned path lies in
        // that directory's image subdirectory.
        File dir = dir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (isImage) {
            return getPhysicalImageFile();
        }
        // Text files take ".gz" or ".txt" from isCompressed, e.g. "{ncode}-5.txt".
        String name = getFileNameBuilder()
                .append(isCompressed ? EXT[0] : EXT[1])
                .toString();
        return new File(dir, name);
    }

    public boolean exists(NovelBean bean) {
        // Re-initializes this object with the bean's ncode and number, replacing its current
        // fields and making it a text descriptor.
        return init(bean.getNcode(), bean.getNumber()).exists();
    }

    public boolean exists() {
        return null != getFileExists();
    }

    private File dir() {
        if (dir == null) {
            dir = CacheManager.getCacheDir(ncode);
        }
        return dir;
    }

    public File imageDir() {
        if (imgDir == null) {
            imgDir = new File(dir(), imageDirName());
        }
        return imgDir;
    }

    /**
     * 返回图像目录中的实际图像文件
     */
    public File getPhysicalImageFile() {
        sb.setLength(0);
        // New-format image names put code before icode and carry no number:
        // "{ncode}-{code}-{icode}.jpg", stored in the image subdirectory.
        String code = sb.append(ncode).append("-").append(this.code).append("-").append(icode)
                .append(".jpg")
                .toString();
        return new File(imageDir(), code);
    }

    /**
     * Returns the same name as getPhysicalImageFile, without the directory.
     */
    public String getPhysicalImage() {
        sb.setLength(0);
        return sb
                .append(ncode)
                .append("-")
                .append(code)
                .append("-")
                .append(icode)
                .append(".jpg")
                .toString();
    }

    /**
     * The substitute marker "{ncode}-{number}-{icode}-{code}.ifs" sits directly in the chapter
     * directory.
     */
    public File getSubstituteImageFile() {
        sb.setLength(0);
        String ifs = getFileNameBuilder(sb, ncode, number, icode, code)
                .append(".ifs")
                .toString();
        File f = new File(dir(), ifs);
        return f;
    }

    public boolean ensureSubstituteImage(File f) {
        // Returns true when the file already exists or was just created empty; a failed creation
        // or an IOException gives false.
        try {
            if (!f.exists()) {
                if (!f.createNewFile()) {
                    return false;
                } else if (!f.exists()) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 旧格式的图像文件
     */
    public File getOldImageFile() {
        // Old-format image name "{ncode}-{number}-{icode}-{code}.jpg" in the chapter directory,
        // which tryParse(String) can read back.
        sb.setLength(0);
        String code = getFileNameBuilder(sb, ncode, number, icode, this.code)
                .append(".jpg")
                .toString();
        return new File(dir(), code);
    }

    /**
     * 从缓存查询该对象的文件
     * 1. 多格式检查
     * 2. 新旧图像格式检查
     *
     * @return 返回null代表缓存不存在
     */
    public File getFileExists() {
        return getFileExists(false);
    }

    public File getFileExists(boolean filterByCompress) {
        // A missing chapter directory means nothing is cached, so no file checks run.
        if (!dir().exists()) {
            return null;
        }
        File physicalImageFile;
        // Images are looked up in the new format first, then the old one.
        if (isImage) {
            physicalImageFile = getPhysicalImageFile();
            if (physicalImageFile.exists()) return physicalImageFile;

            physicalImageFile = getOldImageFile();
            if (physicalImageFile.exists()) return physicalImageFile;
        } else {
            String fileName = getFileNameBuilder().toString();
            // With filterByCompress, only the extension matching isCompressed counts.
            if (filterByCompress) {
                physicalImageFile = new File(dir(),
                        fileName
                                + (isCompressed ? EXT[0] : EXT[1])
                );
                return physicalImageFile.exists() ? physicalImageFile : null;
            }
            // Without it, both extensions are tried, starting with EXT[iExt], and iExt keeps the
            // one found so the next lookup tries it first. For iExt 0 with only ".txt" present,
            // ".gz" misses, iExt becomes 1 and ".txt" is returned. If neither exists, iExt flips
            // twice and ends unchanged.
            physicalImageFile = new File(dir(), fileName + EXT[iExt]);
            if (physicalImageFile.exists()) {
                return physicalImageFile;
            } else {
                iExt = 1 - iExt;
                physicalImageFile = new File(dir(), fileName + EXT[iExt]);
            }
            if (physicalImageFile.exists()) {
                return physicalImageFile;
            } else {
                iExt = 1 - iExt;
            }
        }
        return null;
    }

    /**
     * Deletes every file matched by getExistsList(ncode, number). Returns true only if each delete
     * succeeded, and also true when nothing matched.
     */
    public boolean delete() {
        boolean allDelete = true;
        for (File f : getExistsList(ncode, number)) {
            if (f.exists()) {
                allDelete &= f.delete();
            }
        }
        return allDelete;
    }
}
