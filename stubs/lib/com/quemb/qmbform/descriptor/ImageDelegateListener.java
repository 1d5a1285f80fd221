/*
 * Stand-in for the QMBForm library, which no registry serves (written from the callers in this
 * project): takes the picked image (a file path or base64
 * text) as the image row's new value.
 */
package com.quemb.qmbform.descriptor;

public interface ImageDelegateListener {
    void onPickImage(String image);
}
