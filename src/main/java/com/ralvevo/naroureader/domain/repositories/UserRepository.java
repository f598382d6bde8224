/*
 * Contract that exposes a single user string through the repository layer.
 */
package com.ralvevo.naroureader.domain.repositories;

public interface UserRepository extends Repository {
    String user();
}
