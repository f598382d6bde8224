/*
 * Declares a single getter, getNcode, that implementing types provide.
 */
package com.ralvevo.naroureader.beans;

public interface INcodeBean {

    String getNcode();

}
