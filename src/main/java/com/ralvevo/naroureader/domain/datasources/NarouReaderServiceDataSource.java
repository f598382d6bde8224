/*
 * Declares calls to a remote reader service: the current user ID, modifications for given ncodes,
 * new posts from given users after a point, and reporting modifications back.
 */
package com.ralvevo.naroureader.domain.datasources;

import androidx.core.util.Pair;

import com.ralvevo.naroureader.nrspb.Modification;

import java.util.List;

public interface NarouReaderServiceDataSource extends DataSource {
  String user();

  List<Modification> getModification(List<String> ncodes);

  Pair newPost(Iterable<String> users, String after);

  boolean reportModification(List<Modification> list);
}
