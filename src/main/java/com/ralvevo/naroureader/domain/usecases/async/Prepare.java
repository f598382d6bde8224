/*
 * Callback contract that receives an Android Bundle of arguments through prepare.
 */
package com.ralvevo.naroureader.domain.usecases.async;

import android.os.Bundle;

public interface Prepare {
    void prepare(Bundle args);
}
