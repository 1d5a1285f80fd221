/*
 * QMBForm stand-in (no registry serves it): takes the picked image (a file path or base64 text)
 * as the image row's new value.
 */
package com.quemb.qmbform.descriptor;

public interface ImageDelegateListener {
    void onPickImage(String image);
}
