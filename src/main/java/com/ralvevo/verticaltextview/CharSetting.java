package com.ralvevo.verticaltextview;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-character rules: the line-breaking attribute (kinsoku), how a character is turned or
 * shifted in vertical text when it is drawn with TextPaint, and the dakuten composition tables.
 * A character without a setting is Normal and drawn upright, centred across the line.
 */
final class CharSetting {
    /**
     * Rotation in degrees (clockwise) around the character's origin, then an offset in the turned
     * frame as a fraction of the text size: tx along the text's x axis, ty along its y axis.
     */
    static class DrawSetting {
        final float degrees, tx, ty;

        DrawSetting(float degrees, float tx, float ty) {
            this.degrees = degrees;
            this.tx = tx;
            this.ty = ty;
        }
    }

    enum Attribute {
        Normal, Punctuation, DisallowTop, DisallowEnd, Inseparable;

        boolean equals(CharSetting setting) {
            return this == (null == setting ? Normal : setting.attribute);
        }

        boolean equals(char c) {
            return equals(getSetting(c));
        }
    }

    // Turned 90 degrees clockwise: the em box starts one ascent above the baseline and its
    // descent lies at the line's left edge.
    private static final DrawSetting ROTATE = new DrawSetting(90f, -0.88f, -0.12f);
    private static final CharSetting LATIN = new CharSetting(Attribute.Normal, ROTATE, false);
    private static final Map<Character, CharSetting> settings = new HashMap<>();
    static final Map<Character, Character> dakutens = new HashMap<>();
    static final Map<Character, Character> handakutens = new HashMap<>();
    private static boolean isAlphabetRotated;
    private static boolean isNumberRotated;

    static {
        put("、。，．", Attribute.Punctuation, new DrawSetting(0f, 0.6f, -0.6f), true);
        put("ぁぃぅぇぉっゃゅょゎゕゖァィゥェォッャュョヮヵヶ", Attribute.DisallowTop, new DrawSetting(0f, 0.1f, -0.1f), true);
        put("・！？‼⁇⁈⁉!?ヽヾゝゞ々〻", Attribute.DisallowTop, null, false);
        put("’”〟", Attribute.DisallowTop, null, true);
        put("‘“〝", Attribute.DisallowEnd, null, true);
        put("ー〜～‐゠–：；)]}）〕］｝〉》」』】〙〗｠", Attribute.DisallowTop, ROTATE, false);
        put("([{（〔［｛〈《「『【〘〖｟", Attribute.DisallowEnd, ROTATE, false);
        put("—―", Attribute.Inseparable, ROTATE, false);
        // Ellipsis dots sit on the baseline, so they are moved across to the line's centre.
        put("…‥", Attribute.Inseparable, new DrawSetting(90f, -0.88f, -0.5f), false);
        put("←↑→↓＝－＜＞-=<>~", Attribute.Normal, ROTATE, false);
        put("\u3099\u309a゛゜", Attribute.Normal, new DrawSetting(0f, 0f, 0f), true);

        for (char c : "かきくけこさしすせそたちつてとはひふへほカキクケコサシスセソタチツテトハヒフヘホ".toCharArray()) {
            dakutens.put(c, (char) (c + 1));
        }
        final String pairs = "うゔゝゞウヴワヷヰヸヱヹヲヺヽヾ";
        for (int i = 0; i < pairs.length(); i += 2) {
            dakutens.put(pairs.charAt(i), pairs.charAt(i + 1));
        }
        for (char c : "はひふへほハヒフヘホ".toCharArray()) {
            handakutens.put(c, (char) (c + 2));
        }
    }

    final Attribute attribute;
    final DrawSetting drawSetting;
    /** Drawn with the font renderer's vertical glyph when it has one. */
    final boolean isPreferVGlyph;

    private CharSetting(Attribute attribute, DrawSetting drawSetting, boolean isPreferVGlyph) {
        this.attribute = attribute;
        this.drawSetting = drawSetting;
        this.isPreferVGlyph = isPreferVGlyph;
    }

    private static void put(String chars, Attribute attribute, DrawSetting drawSetting, boolean isPreferVGlyph) {
        final CharSetting setting = new CharSetting(attribute, drawSetting, isPreferVGlyph);
        for (char c : chars.toCharArray()) {
            settings.put(c, setting);
        }
    }

    /**
     * Null for a plain character. ASCII letters and digits are turned only when their
     * horizontal-in-vertical option is on.
     */
    static CharSetting getSetting(char c) {
        if (isAlphabet(c)) {
            return (Character.isDigit(c) ? isNumberRotated : isAlphabetRotated) ? LATIN : null;
        }
        return settings.get(c);
    }

    /**
     * The combining voiced and semi-voiced marks U+3099 and U+309A and the spacing ゛ and ゜.
     */
    static boolean isDakuten(char c) {
        return 0x3099 <= c && c <= 0x309c;
    }

    /**
     * Only the combining marks, which join the previous character in horizontal text as well.
     */
    static boolean isDakutenLigature(char c) {
        return 0x3099 == c || 0x309a == c;
    }

    /**
     * ASCII letters and digits, which are kept together as words.
     */
    static boolean isAlphabet(char c) {
        return c < 0x80 && Character.isLetterOrDigit(c);
    }

    /**
     * Whether ASCII letters (alphabet) and digits (number) are turned sideways in vertical text
     * rather than drawn upright.
     */
    static void setHorizontalInVertical(boolean alphabet, boolean number) {
        isAlphabetRotated = alphabet;
        isNumberRotated = number;
    }
}
