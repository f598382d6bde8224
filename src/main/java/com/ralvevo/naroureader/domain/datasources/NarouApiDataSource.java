/*
 * Declares the blocking network reads for novels. They cover a raw GET of a URL, a ranking for a
 * type and date, a ranking cache download into a file, a refresh of a list of novel entries, a
 * page scrape that returns entries plus a next-page URL, and an API search that returns entries
 * plus a total count. Each method takes its HTTP client from the Supplier it is given and may
 * throw InterruptedException.
 */
package com.ralvevo.naroureader.domain.datasources;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.core.util.Supplier;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.enums.RankingType;
import com.ralvevo.naroureader.http.HttpGet;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

public interface NarouApiDataSource extends DataSource {
  String get(
    @NonNull String url,
    @NonNull Supplier<HttpGet> getter
  ) throws IOException, InterruptedException;

  String getRanking(
    @NonNull RankingType type,
    @NonNull Calendar date,
    @NonNull Supplier<HttpGet> getter
  ) throws IOException, InterruptedException;

  void getRankingFromNRS(
    @NonNull File target,
    @NonNull Supplier<HttpGet> getter
  ) throws IOException, InterruptedException;

  List<ListBean> get(
    List<ListBean> list,
    boolean getAll,
    ListBean spoiled,
    @NonNull Supplier<HttpGet> getter
  ) throws IOException, InterruptedException, JSONException;

  Pair<List<ListBean>, String> spoil(
    final String url,
    final ListBean spoiled,
    @NonNull Supplier<HttpGet> getter
  ) throws IOException, InterruptedException, URISyntaxException;

  Pair<List<ListBean>, Integer> search(
    final String url,
    final String apiType,
    final String spoiledNcode,
    @NonNull Supplier<HttpGet> getter
  ) throws IOException, InterruptedException, JSONException;
}
