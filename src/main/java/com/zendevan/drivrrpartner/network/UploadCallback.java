/*
 * Receives an upload's response text, or null, plus the caller's tag.
 */
package com.zendevan.drivrrpartner.network;

public interface UploadCallback {

    void onComplete(String result, int tag);
}
