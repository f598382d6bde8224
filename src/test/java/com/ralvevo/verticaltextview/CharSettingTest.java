/*
 * Checks the vertical text tables: which characters carry line-break rules, how characters are
 * rotated or shifted when drawn vertically, and the voiced-mark lookup tables.
 * setHorizontalInVertical changes what getSetting returns, as the Latin-letter checks show, so the
 * last test sets it back to false.
 */
package com.ralvevo.verticaltextview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CharSettingTest {
    @Test
    public void kinsokuAttributes() {
        // Each Attribute tests whether a single char belongs to its set; a kanji is Normal but not
        // Punctuation.
        assertTrue(CharSetting.Attribute.Punctuation.equals('。'));
        assertTrue(CharSetting.Attribute.DisallowTop.equals('ゃ'));
        assertTrue(CharSetting.Attribute.DisallowTop.equals('」'));
        assertTrue(CharSetting.Attribute.DisallowEnd.equals('「'));
        assertTrue(CharSetting.Attribute.Inseparable.equals('…'));
        assertTrue(CharSetting.Attribute.Normal.equals('漢'));
        assertFalse(CharSetting.Attribute.Punctuation.equals('漢'));
    }

    @Test
    public void verticalDrawing() {
        // The long-vowel bar is turned 90 degrees, the full stop stays upright but is shifted
        // toward positive x, and a plain kana has no setting at all.
        assertEquals(90f, CharSetting.getSetting('ー').drawSetting.degrees, 0f);
        assertEquals(0f, CharSetting.getSetting('。').drawSetting.degrees, 0f);
        assertTrue(CharSetting.getSetting('。').drawSetting.tx > 0);
        assertNull(CharSetting.getSetting('あ'));
    }

    @Test
    public void dakutenTablesAndLatinLetters() {
        // Each table maps a base kana to its voiced form; a kana with no voiced form has no entry.
        assertEquals(Character.valueOf('が'), CharSetting.dakutens.get('か'));
        assertEquals(Character.valueOf('パ'), CharSetting.handakutens.get('ハ'));
        assertNull(CharSetting.dakutens.get('あ'));
        assertTrue(CharSetting.isDakuten('゛'));
        assertTrue(CharSetting.isAlphabet('a'));
        assertFalse(CharSetting.isAlphabet('あ'));
        // With the first flag on, Latin letters are turned 90 degrees while digits still get no
        // setting; with it off, letters have no setting either.
        CharSetting.setHorizontalInVertical(true, false);
        assertEquals(90f, CharSetting.getSetting('a').drawSetting.degrees, 0f);
        assertNull(CharSetting.getSetting('1'));
        CharSetting.setHorizontalInVertical(false, false);
        assertNull(CharSetting.getSetting('a'));
    }
}
