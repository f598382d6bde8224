/*
 * Groups two colour palettes as enums. Theme links each colour choice to a primary style resource,
 * an accent style resource and a colour resource, resolves that colour against a Resources.Theme,
 * and maps a style id back to its constant with a fixed fallback. Viewer lists named colours as
 * lowercase "#rrggbb" strings, grouped by hue in declaration order.
 */
package com.ralvevo.naroureader.settings;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.content.res.ResourcesCompat;

import com.ralvevo.naroureader.R;

public class Colors {
    /**
     * Each constant carries three resource ids; fromPrimaryRes and fromAccentRes search by the two
     * style ids, while colorResId is turned into a colour value only by getColor. Every entry uses
     * a 600 shade except Black, which uses black_900.
     */
    public enum Theme {
        Red(R.style.ColorPrimary_Red, R.style.ColorAccent_Red, R.color.red_600),
        Pink(R.style.ColorPrimary_Pink, R.style.ColorAccent_Pink, R.color.pink_600),
        Purple(R.style.ColorPrimary_Purple, R.style.ColorAccent_Purple, R.color.purple_600),
        DeepPurple(R.style.ColorPrimary_DeepPurple, R.style.ColorAccent_DeepPurple, R.color.deep_purple_600),
        Indigo(R.style.ColorPrimary_Indigo, R.style.ColorAccent_Indigo, R.color.indigo_600),
        Blue(R.style.ColorPrimary_Blue, R.style.ColorAccent_Blue, R.color.blue_600),
        LightBlue(R.style.ColorPrimary_LightBlue, R.style.ColorAccent_LightBlue, R.color.light_blue_600),
        Cyan(R.style.ColorPrimary_Cyan, R.style.ColorAccent_Cyan, R.color.cyan_600),
        Teal(R.style.ColorPrimary_Teal, R.style.ColorAccent_Teal, R.color.teal_600),
        Green(R.style.ColorPrimary_Green, R.style.ColorAccent_Green, R.color.green_600),
        LightGreen(R.style.ColorPrimary_LightGreen, R.style.ColorAccent_LightGreen, R.color.light_green_600),
        Lime(R.style.ColorPrimary_Lime, R.style.ColorAccent_Lime, R.color.lime_600),
        Yellow(R.style.ColorPrimary_Yellow, R.style.ColorAccent_Yellow, R.color.yellow_600),
        Amber(R.style.ColorPrimary_Amber, R.style.ColorAccent_Amber, R.color.amber_600),
        Orange(R.style.ColorPrimary_Orange, R.style.ColorAccent_Orange, R.color.orange_600),
        DeepOrange(R.style.ColorPrimary_DeepOrange, R.style.ColorAccent_DeepOrange, R.color.deep_orange_600),
        Brown(R.style.ColorPrimary_Brown, R.style.ColorAccent_Brown, R.color.brown_600),
        Grey(R.style.ColorPrimary_Grey, R.style.ColorAccent_Grey, R.color.grey_600),
        BlueGreen(R.style.ColorPrimary_BlueGreen, R.style.ColorAccent_BlueGreen, R.color.blue_green_600),
        Black(R.style.ColorPrimary_Black, R.style.ColorAccent_Black, R.color.black_900);

        /**
         * Compared by value in fromPrimaryRes, so if two constants shared an id, the first in
         * declaration order would be returned.
         */
        private final int primary;
        private final int accent;
        private final int colorResId;

        /**
         * Stores the ids unchanged; nothing is checked here, so a wrong id only shows up when the
         * resource is used.
         */
        Theme(int styleColorPrimaryResId, int styleColorAccentResId, int colorResourceId) {
            primary = styleColorPrimaryResId;
            accent = styleColorAccentResId;
            colorResId = colorResourceId;
        }

        /**
         * Returns the id that fromPrimaryRes maps back to this same constant, so the round trip
         * holds as long as the ids are unique.
         */
        public int getStylePrimary() {
            return primary;
        }

        public int getStyleAccent() {
            return accent;
        }

        /**
         * Resolves the colour through ResourcesCompat, so the given Resources.Theme is used for
         * any theme attributes the colour resource refers to; the result is an ARGB colour int.
         */
        public int getColor(Context context, Resources.Theme theme) {
            return ResourcesCompat.getColor(context.getResources(), colorResId, theme);
        }

        /**
         * Linear scan over values(); an id that matches no primary style yields Grey rather than
         * null, so callers always get a usable constant.
         */
        public static Theme fromPrimaryRes(int styleResId) {
            for (Theme theme : values()) {
                if (theme.primary == styleResId) {
                    return theme;
                }
            }
            return Grey;
        }

        /**
         * Same scan against the accent ids, but an unknown id falls back to Orange, so the primary
         * and accent fallbacks differ.
         */
        public static Theme fromAccentRes(int styleResId) {
            for (Theme theme : values()) {
                if (theme.accent == styleResId) {
                    return theme;
                }
            }
            return Orange;
        }
    }

    /**
     * Each constant wraps a colour string in "#rrggbb" form; values() and ordinal() follow this
     * declaration order, so inserting or moving a constant shifts the ordinals of those after it.
     */
    public enum Viewer {
        // 黒系
        Black("#000000"),
        DimGray("#696969"),
        Gray("#808080"),
        DarkGray("#a9a9a9"),
        Silver("#c0c0c0"),
        LightGrey("#d3d3d3"),
        Gainsboro("#dcdcdc"),
        WhiteSmoke("#f5f5f5"),
        // 白系
        White("#ffffff"),
        Snow("#fffafa"),
        GhostWhite("#f8f8ff"),
        FloralWhite("#fffaf0"),
        Linen("#faf0e6"),
        AntiqueWhite("#faebd7"),
        PapayaWhip("#ffefd5"),
        BlanchedAlmond("#ffebcd"),
        Bisque("#ffe4c4"),
        Moccasin("#ffe4b5"),
        NavajoWhite("#ffdead"),
        PeachPuff("#ffdab9"),
        MistyRose("#ffe4e1"),
        LavenderBlush("#fff0f5"),
        SeaShell("#fff5ee"),
        OldLace("#fdf5e6"),
        Ivory("#fffff0"),
        HoneyDew("#f0fff0"),
        MintCream("#f5fffa"),
        Azure("#f0ffff"),
        AliceBlue("#f0f8ff"),
        Lavender("#e6e6fa"),
        // 青系
        LightSteelBlue("#b0c4de"),
        LightSlateGray("#778899"),
        SlateGray("#708090"),
        SteelBlue("#4682b4"),
        RoyalBlue("#4169e1"),
        MidnightBlue("#191970"),
        Navy("#000080"),
        DarkBlue("#00008b"),
        MediumBlue("#0000cd"),
        Blue("#0000ff"),
        DodgerBlue("#1e90ff"),
        CornFlowerBlue("#6495ed"),
        DeepSkyBlue("#00bfff"),
        LightSkyBlue("#87cefa"),
        SkyBlue("#87ceeb"),
        LightBlue("#add8e6"),
        PowderBlue("#b0e0e6"),
        PaleTurquoise("#afeeee"),
        LightCyan("#e0ffff"),
        Cyan("#00ffff"),
        /**
         * Aqua repeats Cyan's string, so a colour string alone cannot tell these two constants
         * apart.
         */
        Aqua("#00ffff"),
        Turquoise("#40e0d0"),
        MediumTurquoise("#48d1cc"),
        DarkTurquoise("#00ced1"),
        LightSeaGreen("#20b2aa"),
        CadetBlue("#5f9ea0"),
        DarkCyan("#008b8b"),
        Teal("#008080"),
        // 緑系
        DarkSlateGray("#2f4f4f"),
        DarkGreen("#006400"),
        Green("#008000"),
        ForestGreen("#228b22"),
        SeaGreen("#2e8b57"),
        MediumSeaGreen("#3cb371"),
        MediumAquamarine("#66cdaa"),
        DarkSeaGreen("#8fbc8f"),
        Aquamarine("#7fffd4"),
        PaleGreen("#98fb98"),
        LightGreen("#90ee90"),
        SpringGreen("#00ff7f"),
        MediumSpringGreen("#00fa9a"),
        LawnGreen("#7cfc00"),
        Chartreuse("#7fff00"),
        GreenYellow("#adff2f"),
        Lime("#00ff00"),
        LimeGreen("#32cd32"),
        YellowGreen("#9acd32"),
        DarkOliveGreen("#556b2f"),
        OliveDrab("#6b8e23"),
        Olive("#808000"),
        // 黄系
        DarkKhaki("#bdb76b"),
        PaleGoldenRod("#eee8aa"),
        CornSilk("#fff8dc"),
        Beige("#f5f5dc"),
        LightYellow("#ffffe0"),
        LightGoldenRodYellow("#fafad2"),
        LemonChiffon("#fffacd"),
        Wheat("#f5deb3"),
        BurlyWood("#deb887"),
        Tan("#d2b48c"),
        Khaki("#f0e68c"),
        Yellow("#ffff00"),
        Gold("#ffd700"),
        // 赤系
        Orange("#ffa500"),
        SandyBrown("#f4a460"),
        DarkOrange("#ff8c00"),
        GoldenRod("#daa520"),
        Peru("#cd853f"),
        DarkGoldenRod("#b8860b"),
        Chocolate("#d2691e"),
        Sienna("#a0522d"),
        SaddleBrown("#8b4513"),
        Maroon("#800000"),
        DarkRed("#8b0000"),
        Brown("#a52a2a"),
        FireBrick("#b22222"),
        IndianRed("#cd5c5c"),
        RosyBrown("#bc8f8f"),
        DarkSalmon("#e9967a"),
        LightCoral("#f08080"),
        Salmon("#fa8072"),
        LightSalmon("#ffa07a"),
        Coral("#ff7f50"),
        Tomato("#ff6347"),
        OrangeRed("#ff4500"),
        Red("#ff0000"),
        // ピンク系
        Crimson("#dc143c"),
        MediumVioletRed("#c71585"),
        DeepPink("#ff1493"),
        HotPink("#ff69b4"),
        PaleVioletRed("#db7093"),
        Pink("#ffc0cb"),
        LightPink("#ffb6c1"),
        Thistle("#d8bfd8"),
        // 紫系
        Magenta("#ff00ff"),
        /**
         * Fuchsia repeats Magenta's string; like Cyan and Aqua, these are distinct constants with
         * the same colour.
         */
        Fuchsia("#ff00ff"),
        Violet("#ee82ee"),
        Plum("#dda0dd"),
        Orchid("#da70d6"),
        MediumOrchid("#ba55d3"),
        DarkOrchid("#9932cc"),
        DarkViolet("#9400d3"),
        DarkMagenta("#8b008b"),
        Purple("#800080"),
        Indigo("#4b0082"),
        DarkSlateBlue("#483d8b"),
        BlueViolet("#8a2be2"),
        MediumPurple("#9370db"),
        SlateBlue("#6a5acd"),
        MediumSlateBlue("#7b68ee");

        /**
         * Kept as a string rather than a parsed int, so any conversion to a colour int is left to
         * callers.
         */
        private final String color;

        Viewer(String c) {
            color = c;
        }

        /**
         * Returns the string exactly as declared, for example "#ffffff" for White.
         */
        public String getColor() {
            return color;
        }
    }
}
