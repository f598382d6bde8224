/*
 * Checks the font parser on a system TrueType font and on a text file named like a font. The real
 * font yields its name and passes validate. The text file fails validate, and parse leaves
 * getFontName null instead of throwing.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class TTFParserTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheNameOfAFontAndTellsFontsFromOtherFiles() throws Exception {
        // The test depends on this file existing at this path on the machine that runs it.
        File font = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        TTFParser parser = new TTFParser();
        parser.parse(font.getPath());
        assertEquals("DejaVu Sans", parser.getFontName());
        assertTrue(TTFParser.validate(font));

        File text = folder.newFile("font.ttf");
        Files.write(text.toPath(), "not a font at all".getBytes());
        assertFalse(TTFParser.validate(text));
        parser.parse(text.getPath());
        assertNull(parser.getFontName());
    }
}
