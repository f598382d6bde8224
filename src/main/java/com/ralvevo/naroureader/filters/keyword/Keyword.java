/*
 * Builds keyword groups for filtering from Android string and string-array resources, read through
 * the resources of RootModule's context. The constructor fills three public lists up front: five
 * official groups, sixteen suggestion groups and one replay group. Each group is a Keywords list
 * that carries its own header text, so callers can show a heading above its entries.
 */
package com.ralvevo.naroureader.filters.keyword;

import android.content.res.Resources;

import androidx.annotation.ArrayRes;
import androidx.annotation.StringRes;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Keyword {
    /**
     * A list of keyword strings that also holds a header name, so one object serves as both a
     * section heading and its entries.
     */
    public static class Keywords extends ArrayList<String> {
        private String headerName;

        /**
         * Both ids are resolved at once, so any missing resource fails while the Keyword object is
         * being built, not when the group is later read.
         */
        private Keywords(@StringRes int headerName, @ArrayRes int keywords) {
            Resources r = RootModule.getContext().getResources();
            // A header id of 0 means the group has no heading, and getHeaderName then returns
            // null; createReplay relies on this.
            this.headerName = (headerName != 0) ? r.getString(headerName) : null;
            // The array's entries are appended in resource order, so callers see them in the same
            // order as in the resource file.
            addAll(Arrays.asList(r.getStringArray(keywords)));
        }

        public String getHeaderName() {
            return headerName;
        }
    }

    public List<Keywords> official;
    public List<Keywords> suggestion;
    public List<Keywords> replay;

    /**
     * All three lists are fully built here, so their fields are never null once construction
     * finishes.
     */
    public Keyword() {
        this.official = createOfficial();
        this.suggestion = createSuggestion();
        this.replay = createReplay();
    }

    /**
     * Groups are added in display order: trend, character, motif, era, then set.
     */
    private List<Keywords> createOfficial() {
        List<Keywords> items = new ArrayList<>();
        items.add(new Keywords(R.string.keyword_official_trend, R.array.keyword_official_trend));
        items.add(new Keywords(R.string.keyword_official_character, R.array.keyword_official_character));
        items.add(new Keywords(R.string.keyword_official_motif, R.array.keyword_official_motif));
        items.add(new Keywords(R.string.keyword_official_era, R.array.keyword_official_era));
        items.add(new Keywords(R.string.keyword_official_set, R.array.keyword_official_set));
        return items;
    }

    private List<Keywords> createSuggestion() {
        List<Keywords> items = new ArrayList<>();
        items.add(new Keywords(R.string.keyword_suggestion_love, R.array.keyword_suggestion_love));
        items.add(new Keywords(R.string.keyword_suggestion_another_world_love, R.array.keyword_suggestion_another_world_love));
        items.add(new Keywords(R.string.keyword_suggestion_real_world_love, R.array.keyword_suggestion_real_world_love));
        items.add(new Keywords(R.string.keyword_suggestion_fantasy_high_fantasy, R.array.keyword_suggestion_fantasy_high_fantasy));
        items.add(new Keywords(R.string.keyword_suggestion_fantasy_low_fantasy, R.array.keyword_suggestion_fantasy_low_fantasy));
        items.add(new Keywords(R.string.keyword_suggestion_literary_drama, R.array.keyword_suggestion_literary_drama));
        items.add(new Keywords(R.string.keyword_suggestion_literary_history, R.array.keyword_suggestion_literary_history));
        items.add(new Keywords(R.string.keyword_suggestion_literary_detective, R.array.keyword_suggestion_literary_detective));
        items.add(new Keywords(R.string.keyword_suggestion_literary_horror, R.array.keyword_suggestion_literary_horror));
        items.add(new Keywords(R.string.keyword_suggestion_literary_action, R.array.keyword_suggestion_literary_action));
        items.add(new Keywords(R.string.keyword_suggestion_literary_comedy, R.array.keyword_suggestion_literary_comedy));
        items.add(new Keywords(R.string.keyword_suggestion_sf_sf_genre, R.array.keyword_suggestion_sf_sf_genre));
        items.add(new Keywords(R.string.keyword_suggestion_sf_vr, R.array.keyword_suggestion_sf_vr));
        items.add(new Keywords(R.string.keyword_suggestion_sf_space, R.array.keyword_suggestion_sf_space));
        items.add(new Keywords(R.string.keyword_suggestion_sf_sf, R.array.keyword_suggestion_sf_sf));
        items.add(new Keywords(R.string.keyword_suggestion_sf_panic, R.array.keyword_suggestion_sf_panic));
        return items;
    }

    private List<Keywords> createReplay() {
        List<Keywords> items = new ArrayList<>();
        // Passing 0 yields one headerless group holding every replay keyword.
        items.add(new Keywords(0, R.array.keyword_replay));
        return items;
    }
}
