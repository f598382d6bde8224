/*
 * Marker type shared by every repository in RepositoryModule's cache.
 */
package com.ralvevo.naroureader.domain.repositories;

interface Repository {
}
