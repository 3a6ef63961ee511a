package com.mirero.news.domain.export.type;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Class SerializationPlan allows to specify data
 * that will be included into generated file.
 *
 */
public final class SerializationPlan implements Serializable {
    /**
     * serial version
     */
    private static final long serialVersionUID = 5736971652768506721L;

    /**
     * Export group?
     */
    protected boolean exportGroups = true;

    /**
     * Include tags into archive?
     */
    protected boolean exportTags = false;

    /**
     * Include a list of all news?
     */
    protected boolean exportNews = true;

    /**
     * Include a list of feeds?
     */
    protected boolean exportFeeds = false;

    /**
     * Include a list of filters?
     */
    protected boolean exportFilters = false;

    /**
     * Format of dates in the generated file
     */
    protected DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    /**
     * Do you wish to export a list of tag links?
     *
     * @param exportTags boolean flag
     * @return modified plan
     */
    public SerializationPlan setExportTags(boolean exportTags) {
        // Every setter returns this so calls can be chained, e.g. new
        // SerializationPlan().setExportTags(true).setExportFeeds(true).
        this.exportTags = exportTags;
        return this;
    }

    /**
     * Returns flag if groups has to be exported.
     *
     * @return a boolean value
     */
    public boolean isExportGroups() {
        // No setter exists for exportGroups, so code outside this package always sees true.
        return exportGroups;
    }

    /**
     * Sets export of news description.
     *
     * @param exportNews must news also be exported?
     * @return modified export plan
     */
    public SerializationPlan setExportNews(boolean exportNews) {
        this.exportNews = exportNews;
        return this;
    }

    /**
     * Returns flag if tags has to be exported.
     *
     * @return a boolean value
     */
    public boolean isExportTags() {
        return exportTags;
    }

    /**
     * Sets export of feed description.
     *
     * @param exportFeeds must feeds also be exported?
     * @return modified export plan
     */
    public SerializationPlan setExportFeeds(boolean exportFeeds) {
        this.exportFeeds = exportFeeds;
        return this;
    }

    /**
     * Gets formatting data.
     *
     * @return DateFormat object for writing dates in exported file
     */
    public DateFormat getDateFormat() {
        // The same DateFormat instance is handed to every caller. SimpleDateFormat is not
        // thread-safe, so concurrent exports sharing one plan must not format dates with it at the
        // same time. Its pattern keeps minutes and drops seconds.
        return dateFormat;
    }

    /**
     * Sets export of filters description.
     *
     * @param exportFilters must filters also be exported?
     * @return modified export plan
     */
    public SerializationPlan setExportFilters(boolean exportFilters) {
        this.exportFilters = exportFilters;
        return this;
    }

    /**
     * Getter which indicates is news going to be exported.
     *
     * @return true if news has to be exported
     */
    public boolean isExportNews() {
        // This defaults to true; tags, feeds and filters default to false.
        return exportNews;
    }

    /**
     * Getter which indicates are feeds going to be exported.
     *
     * @return true if feeds has to be exported
     */
    public boolean isExportFeeds() {
        return exportFeeds;
    }

    /**
     * Getter which indicates are filters going to be exported.
     *
     * @return true if filters has to be exported
     */
    public boolean isExportFilters() {
        return exportFilters;
    }
}
