package com.mirero.news.domain.export.item;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import unnamed.Identifiable;
import unnamed.Entity;

/**
 * Each property has a current field and a deprecated legacy twin. Getters return the current value
 * unless it is null or false, and then return the legacy value. The legacy fields are not assigned
 * in this class.
 */
public class NewsDTO extends Entity implements Serializable, Identifiable {

    private static final long serialVersionUID = 664703725025266491L;

    @Deprecated
    private String legacyAuthor = null;

    /**
     * News author's name
     */
    private String mAuthor;

    @Deprecated
    private String legacyContent = null;

    /**
     * News content
     */
    private String mContent;

    @Deprecated
    private Date legacyDate = null;

    /**
     * News date
     */
    private Date mDate;

    @Deprecated
    private String legacyDescription = null;

    /**
     * News description
     */
    private String mDescription;

    @Deprecated
    private String legacyDiscussion = null;

    /**
     * Link to discussion for the news
     */
    private String mDiscussion;

    @Deprecated
    private Date legacyDiscussionDate = null;

    /**
     * Date of discussion
     */
    private Date mDiscussionDate;

    @Deprecated
    private boolean legacyFavorite = false;

    /**
     * Favorite mark for the entry
     */
    private boolean mFavorite = false;

    @Deprecated
    private String legacyFeedLink = null;

    /**
     * Link to the feed the news belongs to
     */
    private String mFeedLink;

    @Deprecated
    private String legacyImage = null;

    /**
     * Link to the image of the news
     */
    private String mImage;

    @Deprecated
    private String legacyLink = null;

    /**
     * Link to news
     */
    private String mLink;

    /**
     * Is the news item has been read?
     */
    @Deprecated
    private boolean legacyRead = false;

    /**
     * Is the news item has been read?
     */
    private boolean mRead = false;

    /**
     * This is a raw list. getTags returns it as List<String> without a type check.
     */
    @Deprecated
    private List legacyTags = null;

    /**
     * News tags
     */
    private List<String> mTags;

    @Deprecated
    private String legacyTitle = null;

    /**
     * News title
     */
    private String mTitle;

    /**
     * Gets the value of the author property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getAuthor() {
        // For every String and Date getter in this class, passing null to the setter does not
        // clear the value while the legacy field holds one.
        return mAuthor == null ? legacyAuthor : mAuthor;
    }

    /**
     * Gets the value of the content property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getContent() {
        return mContent == null ? legacyContent : mContent;
    }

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
     * Gets the value of the discussion property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getDiscussion() {
        return mDiscussion == null ? legacyDiscussion : mDiscussion;
    }

    /**
     * Gets the value of the discussionDate property.
     *
     * @return possible object is
     *         {@link Date }
     */
    public Date getDiscussionDate() {
        return mDiscussionDate == null ? legacyDiscussionDate : mDiscussionDate;
    }

    /**
     * Gets the value of the feedLink property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getFeedLink() {
        return mFeedLink == null ? legacyFeedLink : mFeedLink;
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
     * Gets the value of the tags property.
     */
    public List<String> getTags() {
        // A null mTags falls back to legacyTags. A non-null empty list is returned as is and does
        // not fall back.
        return mTags == null ? legacyTags : mTags;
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
     * Gets the value of the favorite property.
     */
    public boolean isFavorite() {
        // The result is mFavorite OR legacyFavorite. setFavorite(false) cannot unmark an entry
        // whose legacy flag is true.
        return mFavorite ? mFavorite : legacyFavorite;
    }

    /**
     * Gets the value of the read property.
     */
    public boolean isRead() {
        // The same OR rule applies: setRead(false) cannot mark an entry as unread while legacyRead
        // is true.
        return mRead ? mRead : legacyRead;
    }

    /**
     * Sets the value of the author property.
     */
    public void setAuthor(String author) {
        this.mAuthor = author;
    }

    /**
     * Sets the value of the content property.
     */
    public void setContent(String content) {
        this.mContent = content;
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
     * Sets the value of the discussion property.
     */
    public void setDiscussion(String discussion) {
        this.mDiscussion = discussion;
    }

    /**
     * Sets the value of the discussionDate property.
     */
    public void setDiscussionDate(Date discussion_date) {
        this.mDiscussionDate = discussion_date;
    }

    /**
     * Sets the value of the favorite property.
     */
    public void setFavorite(boolean favorite) {
        this.mFavorite = favorite;
    }

    /**
     * Sets the value of the feedLink property.
     */
    public void setFeedLink(String feed_link) {
        this.mFeedLink = feed_link;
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
     * Sets the value of the read property.
     */
    public void setRead(boolean read) {
        this.mRead = read;
    }

    /**
     * Sets the value of the tags property.
     */
    public void setTags(List<String> tags) {
        this.mTags = tags;
    }

    /**
     * Sets the value of the title property.
     */
    public void setTitle(String title) {
        this.mTitle = title;
    }
}
