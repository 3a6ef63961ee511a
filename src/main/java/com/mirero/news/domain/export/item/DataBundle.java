package com.mirero.news.domain.export.item;

import java.io.Serializable;
import java.util.List;

/**
 * Class DataBundle holds the data
 * for following serialization to file.
 */
public class DataBundle implements Serializable {
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -8283602994177507449L;

    /**
     * Nothing in this class assigns the legacy fields, so they stay null unless set by
     * deserialization.
     */
    @Deprecated
    private List legacyGroups = null;

    /**
     * Groups to be serialized
     */
    private List<GroupDTO> mGroups;

    @Deprecated
    private List legacyNews = null;

    /**
     * News to be serialized
     */
    private List<NewsDTO> mNews;

    @Deprecated
    private List legacyTags = null;

    /**
     * Tags to be serialized
     */
    private List<TagDTO> mTags;

    /**
     * Gets the value of the groups property.
     *
     * @return a list of groups of feeds
     */
    public List<GroupDTO> getGroups() {
        // Prefers mGroups and uses the legacy list only when mGroups is null. The raw legacy List
        // is returned without a type check.
        return mGroups == null ? legacyGroups : mGroups;
    }

    /**
     * Gets the value of the news property.
     *
     * @return a list of news
     */
    public List<NewsDTO> getNews() {
        return mNews == null ? legacyNews : mNews;
    }

    /**
     * Gets the value of the tags property.
     *
     * @return a list of tags for news
     */
    public List<TagDTO> getTags() {
        return mTags == null ? legacyTags : mTags;
    }

    /**
     * Null and zero-size lists both count as empty. Returns true only when groups, tags and news
     * are all empty.
     */
    public boolean isEmpty() {
        return (getGroups() == null || getGroups().size() == 0)
                && (getTags() == null || getTags().size() == 0)
                && (getNews() == null || getNews().size() == 0);
    }

    /**
     * Sets a list of groups of feeds
     */
    public void setGroups(List<GroupDTO> groups) {
        mGroups = groups;
    }

    /**
     * Sets a list of news
     */
    public void setNews(List<NewsDTO> news) {
        mNews = news;
    }

    /**
     * Sets a list of tags for news
     */
    public void setTags(List<TagDTO> tags) {
        mTags = tags;
    }
}
