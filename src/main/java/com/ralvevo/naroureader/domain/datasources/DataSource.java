package com.ralvevo.naroureader.domain.datasources;

/**
 * Interface to the data layer.
 */
public interface DataSource {

}
