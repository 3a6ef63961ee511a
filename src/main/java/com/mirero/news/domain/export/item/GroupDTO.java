package com.mirero.news.domain.export.item;

import java.io.Serializable;
import java.util.List;

import unnamed.Identifiable;
import unnamed.Ordered;
import unnamed.Entity;

/**
 * Group of feeds
 */
public class GroupDTO extends Entity implements Serializable, Identifiable, Ordered {

    private static final long serialVersionUID = -5909133713881447396L;

    /**
     * Default title of a group
     */
    public static final String UNCATEGORIZED_GROUP_NAME = "Uncategorized";

    @Deprecated
    private List legacyFeeds = null;

    /**
     * Feeds belonging to the group
     */
    private List<FeedDTO> mFeeds;

    @Deprecated
    private boolean legacyAutoImages = false;

    /**
     * This defaults to true, so the getter returns true until setAutoImages(false) is called.
     */
    private boolean mAutoImages = true;

    @Deprecated
    private List legacyFilters = null;

    /**
     * List of filters applied to feeds news
     */
    private List<FilterDTO> mFilters;

    /**
     * Group ordering number
     */
    @Deprecated
    private int legacyOrder = 0;

    /**
     * Group ordering number
     */
    private int mOrder;

    /**
     * The name of the group
     */
    @Deprecated
    private String legacyTitle = null;

    /**
     * The name of the group
     */
    private String mTitle = UNCATEGORIZED_GROUP_NAME;

    /**
     * Gets the value of the feeds property.
     *
     * @return a list of feeds of this group
     */
    public List<FeedDTO> getFeeds() {
        // The raw legacy List is returned as List<FeedDTO> without a type check.
        return mFeeds == null ? legacyFeeds : mFeeds;
    }

    /**
     * Gets the value of the filters property.
     */
    public List<FilterDTO> getFilters() {
        return mFilters == null ? legacyFilters : mFilters;
    }

    /**
     * Gets the value of the order property.
     */
    @Override
    public int getOrder() {
        // Zero counts as unset and falls back to legacyOrder.
        return mOrder == 0 ? legacyOrder : mOrder;
    }

    /**
     * Gets the value of the title property.
     * @return possible object is {@link String }
     */
    public String getTitle() {
        // The precedence is reversed here: legacyTitle wins whenever it is non-null. mTitle starts
        // as "Uncategorized" and is never null by default, so the usual fallback would never reach
        // the legacy value.
        return legacyTitle == null ? mTitle : legacyTitle;
    }

    /**
     * Gets the value of the autoImages property.
     */
    public boolean isAutoImages() {
        // The result is mAutoImages OR legacyAutoImages. A false legacy value never changes the
        // true default.
        return mAutoImages ? mAutoImages : legacyAutoImages;
    }

    /**
     * Sets the value of the autoImages property.
     */
    public void setAutoImages(boolean auto_images) {
        this.mAutoImages = auto_images;
    }

    /**
     * Sets the value of the feeds property.
     */
    public void setFeeds(List<FeedDTO> feeds) {
        this.mFeeds = feeds;
    }


    /**
     * Sets the value of the filters property.
     */
    public void setFilters(List<FilterDTO> filters) {
        this.mFilters = filters;
    }

    /**
     * Sets the value of the order property.
     */
    public void setOrder(int order) {
        this.mOrder = order;
    }

    /**
     * Sets the value of the title property.
     */
    public void setTitle(String title) {
        this.mTitle = title;
    }
}
