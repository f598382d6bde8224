/*
 * Returns the user string reported by the NarouReaderServiceDataSource given at construction, with
 * no caching or change in between.
 */
package com.ralvevo.naroureader.domain.repositories;

import com.ralvevo.naroureader.domain.datasources.NarouReaderServiceDataSource;

class UserRepositoryImpl implements UserRepository {
    private final NarouReaderServiceDataSource nrsPB;

    UserRepositoryImpl(NarouReaderServiceDataSource nrsPB) {
        this.nrsPB = nrsPB;
    }

    @Override
    public String user() {
        return nrsPB.user();
    }
}
