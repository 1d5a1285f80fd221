/*
 * QMBForm stand-in (no registry serves it): asked to pick an image when an image row is tapped;
 * it hands the result to the listener.
 */
package com.quemb.qmbform.descriptor;

public interface ImageDelegate {
    void pickImage(ImageDelegateListener listener);
}
