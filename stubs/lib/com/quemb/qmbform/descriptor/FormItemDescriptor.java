/*
 * QMBForm stand-in (no registry serves it): what rows and sections share: a tag and a title.
 */
package com.quemb.qmbform.descriptor;

public abstract class FormItemDescriptor {
    protected final String tag;
    protected final String title;

    protected FormItemDescriptor(String tag, String title) {
        this.tag = tag;
        this.title = title;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }
}
