package com.mirero.news.domain.export.item;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import unnamed.Identifiable;
import unnamed.Ordered;
import unnamed.Entity;

/**
 * Each property has a current field and a deprecated legacy twin. Getters return the current value
 * unless it is unset, and then return the legacy value.
 */
public class FeedDTO extends Entity implements Serializable, Identifiable, Ordered {

    private static final long serialVersionUID = -8513487014725252130L;

    /**
     * Nothing in this class assigns the legacy fields, so they stay at their defaults unless set
     * by deserialization.
     */
    @Deprecated
    private Date legacyDate = null;

    private Date mDate;

    @Deprecated
    private String legacyDescription = null;

    /**
     * Description of the feed.
     */
    private String mDescription;


    @Deprecated
    private List legacyFilters = null;

    /**
     * A list of filters for news at this feed
     */
    private List<FilterDTO> mFilters;


    @Deprecated
    private String legacyImage = null;

    /**
     * Link to image of the feed
     */
    private String mImage;

    @Deprecated
    private String legacyLink = null;

    /**
     * Link to the feed
     */
    private String mLink;

    @Deprecated
    private int legacyOrder = 0;

    /**
     * Order index
     */
    private int mOrder;

    @Deprecated
    private boolean legacyFullText = false;

    /**
     * Download full text for each news?
     */
    private boolean mFullText;

    @Deprecated
    private String legacyTitle = null;

    /**
     * Title of the feed (not a news)
     */
    private String mTitle;


    /**
     * Gets the value of the date property.
     *
     * @return possible object is
     *         {@link Date }
     */
    public Date getDate() {
        return mDate == null ? legacyDate : mDate;
    }

    /**
     * Gets the value of the description property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getDescription() {
        return mDescription == null ? legacyDescription : mDescription;
    }

    /**
     * Gets the value of the filters property.
     *
     * @return a list of filters for news at this feed
     */
    public List<FilterDTO> getFilters() {
        // The raw legacy List is returned as List<FilterDTO> without a type check, so a wrong
        // element type only fails when read.
        return mFilters == null ? legacyFilters : mFilters;
    }

    /**
     * Gets the value of the image property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getImage() {
        return mImage == null ? legacyImage : mImage;
    }

    /**
     * Gets the value of the link property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getLink() {
        return mLink == null ? legacyLink : mLink;
    }

    /**
     * Gets the value of the order property.
     */
    @Override
    public int getOrder() {
        // Zero counts as unset. After setOrder(0) the getter returns legacyOrder, so an explicit
        // order of 0 cannot hide a non-zero legacy order.
        return mOrder == 0 ? legacyOrder : mOrder;
    }

    /**
     * Gets the value of the title property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getTitle() {
        return mTitle == null ? legacyTitle : mTitle;
    }

    /**
     * Gets the value of the fullText property.
     */
    public boolean isFullText() {
        // The result is mFullText OR legacyFullText. setFullText(false) cannot turn the result
        // false while the legacy flag is true.
        return mFullText ? mFullText : legacyFullText;
    }

    /**
     * Sets the value of the date property.
     */
    public void setDate(Date date) {
        this.mDate = date;
    }

    /**
     * Sets the value of the description property.
     */
    public void setDescription(String description) {
        this.mDescription = description;
    }

    /**
     * Sets the value of the filters property.
     */
    public void setFilters(List<FilterDTO> filters) {
        this.mFilters = filters;
    }

    /**
     * Sets the value of the fullText property.
     */
    public void setFullText(boolean full_text) {
        this.mFullText = full_text;
    }

    /**
     * Sets the value of the image property.
     */
    public void setImage(String image) {
        this.mImage = image;
    }

    /**
     * Sets the value of the link property.
     */
    public void setLink(String link) {
        this.mLink = link;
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
