/*
 * Mutable title and flags for one mode page; until set, the title is null and both flags are
 * false.
 */
package com.cysavan.android.gpulumera.camera;

public class PageOptions
{
    private String  title;
    private boolean enabled;
    private boolean hidden;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    }
