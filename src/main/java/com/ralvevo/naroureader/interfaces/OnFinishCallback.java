/*
 * Callback that receives the ServiceResult when an operation finishes.
 */
package com.ralvevo.naroureader.interfaces;

import com.ralvevo.naroureader.enums.ServiceResult;

public interface OnFinishCallback {
    void onFinish(ServiceResult result);
}
