/*
 * Serializable holder pairing an ncode with its rank and pt values.
 */
package com.ralvevo.naroureader.beans;

import java.io.Serializable;

public class RankBean implements Serializable, INcodeBean {
    public String ncode;
    public int rank;
    public int pt;

    @Override
    public String getNcode() {
        return ncode;
    }
}
