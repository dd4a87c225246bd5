package com.norvelia.model;

/**
 * One entry of the side menu.
 */
public class MenuItem {

    /**
     * Drawable resource ids of the entry, plain and selected.
     */
    private int icon;
    /**
     * Used in place of icon while the entry is the selected one.
     */
    private int iconSelected;
    /**
     * Text shown as is; the item keeps no resource id for it.
     */
    private String itemTitle;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getIconSelected() {
        return iconSelected;
    }

    public void setIconSelected(int iconSelected) {
        this.iconSelected = iconSelected;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }
}
