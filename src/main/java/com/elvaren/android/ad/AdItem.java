package com.elvaren.android.ad;

/**
 * One house ad of the GIF ad box: its name, the address of its animated icon and, once it is on
 * the device, the icon's file.
 */
public class AdItem {
    private final String name;
    private final String iconUrl;
    private String icon;

    public AdItem(String name, String iconUrl) {
        this.name = name;
        this.iconUrl = iconUrl;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /** The icon's file path on the device, or null while it isn't there. */
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
