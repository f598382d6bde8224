package com.ralvevo.naroureader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the font name from the 'name' table of a TrueType or OpenType file. For a collection the
 * first font is read.
 */
public class TTFParser {
    private static final int TAG_TTCF = 0x74746366;
    private static final int TAG_NAME = 0x6E616D65;
    private static final int NAME_ID_FAMILY = 1;
    private static final int NAME_ID_FULL = 4;
    private static final int LANGUAGE_JAPANESE = 0x0411;
    private static final int LANGUAGE_ENGLISH = 0x0409;

    private String fontName;

    /**
     * True when the file starts like a TrueType or OpenType font or a font collection.
     */
    public static boolean validate(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            int tag = raf.readInt();
            return isSfnt(tag) || TAG_TTCF == tag;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * TrueType 1.0, 'OTTO' (CFF outlines) and Apple 'true'.
     */
    private static boolean isSfnt(int tag) {
        return 0x00010000 == tag || 0x4F54544F == tag || 0x74727565 == tag;
    }

    /**
     * Leaves the name null when the file is no font or has no usable name record; a file too short
     * for its headers throws EOFException.
     */
    public void parse(String path) throws IOException {
        fontName = null;
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            int tag = raf.readInt();
            if (TAG_TTCF == tag) {
                raf.seek(12);
                raf.seek(raf.readInt() & 0xFFFFFFFFL);
                tag = raf.readInt();
            }
            if (!isSfnt(tag)) return;
            int numTables = raf.readUnsignedShort();
            raf.skipBytes(6);
            for (int i = 0; i < numTables; ++i) {
                int tableTag = raf.readInt();
                raf.skipBytes(4);
                long offset = raf.readInt() & 0xFFFFFFFFL;
                raf.skipBytes(4);
                if (TAG_NAME == tableTag) {
                    readNameTable(raf, offset);
                    return;
                }
            }
        }
    }

    /**
     * Takes a Unicode or Windows record (UTF-16BE): the full name before the family name, and
     * Japanese before English before any other language.
     */
    private void readNameTable(RandomAccessFile raf, long tableOffset) throws IOException {
        raf.seek(tableOffset + 2);
        int count = raf.readUnsignedShort();
        long storageOffset = tableOffset + raf.readUnsignedShort();
        int bestScore = -1;
        int bestOffset = 0;
        int bestLength = 0;
        for (int i = 0; i < count; ++i) {
            int platformID = raf.readUnsignedShort();
            raf.skipBytes(2);
            int languageID = raf.readUnsignedShort();
            int nameID = raf.readUnsignedShort();
            int length = raf.readUnsignedShort();
            int offset = raf.readUnsignedShort();
            if ((0 != platformID && 3 != platformID) || (NAME_ID_FULL != nameID && NAME_ID_FAMILY != nameID)) continue;
            int score = (NAME_ID_FULL == nameID ? 4 : 0)
                    + (LANGUAGE_JAPANESE == languageID ? 2 : LANGUAGE_ENGLISH == languageID ? 1 : 0);
            if (score > bestScore) {
                bestScore = score;
                bestOffset = offset;
                bestLength = length;
            }
        }
        if (bestScore < 0) return;
        byte[] bytes = new byte[bestLength];
        raf.seek(storageOffset + bestOffset);
        raf.readFully(bytes);
        fontName = new String(bytes, StandardCharsets.UTF_16BE);
    }

    public String getFontName() {
        return fontName;
    }
}
