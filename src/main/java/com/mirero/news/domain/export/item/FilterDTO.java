package com.mirero.news.domain.export.item;

import java.io.Serializable;

import unnamed.Identifiable;
import unnamed.Ordered;
import unnamed.Entity;

/**
 * Filters
 */
public class FilterDTO extends Entity implements Serializable, Identifiable, Ordered {

    private static final long serialVersionUID = 8515535724864036426L;

    /**
     * As in the other DTOs, nothing in this class assigns the legacy fields.
     */
    @Deprecated
    private boolean legacyAllow = false;

    /**
     * Allow flag
     */
    private boolean mAllow;

    @Deprecated
    private boolean legacyForTitle = false;

    /**
     * For title
     */
    private boolean mForTitle;

    @Deprecated
    private boolean legacyRegular = false;

    /**
     * Is regular
     */
    private boolean mRegular;

    @Deprecated
    private String legacyText = null;

    /**
     * The text used in filter
     */
    private String mText;


    @Deprecated
    private int legacyOrder = 0;

    /**
     * Filter order
     */
    private int mOrder;

    /**
     * Gets the value of the order property.
     */
    @Override
    public int getOrder() {
        // Zero counts as unset. An explicit order of 0 falls back to legacyOrder.
        return mOrder == 0 ? legacyOrder : mOrder;
    }

    /**
     * Gets the value of the text property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getText() {
        // A null mText falls back to legacyText, so setText(null) does not clear the value while a
        // legacy text exists.
        return mText == null ? legacyText : mText;
    }

    /**
     * Gets the value of the allow property.
     */
    public boolean isAllow() {
        // The result is mAllow OR legacyAllow. Setting false cannot override a true legacy flag.
        return mAllow ? mAllow : legacyAllow;
    }

    /**
     * Gets the value of the forTitle property.
     */
    public boolean isForTitle() {
        // The same OR rule applies: false from the setter loses to a true legacy value.
        return mForTitle ? mForTitle : legacyForTitle;
    }

    /**
     * Gets the value of the regular property.
     */
    public boolean isRegular() {
        // The same OR rule applies to the regular flag.
        return mRegular ? mRegular : legacyRegular;
    }

    /**
     * Sets the value of the allow property.
     */
    public void setAllow(boolean allow) {
        this.mAllow = allow;
    }

    /**
     * Sets the value of the forTitle property.
     */
    public void setForTitle(boolean for_title) {
        this.mForTitle = for_title;
    }

    /**
     * Sets the value of the order property.
     */
    public void setOrder(int order) {
        this.mOrder = order;
    }

    /**
     * Sets the value of the regular property.
     */
    public void setRegular(boolean regular) {
        this.mRegular = regular;
    }

    /**
     * Sets the value of the text property.
     */
    public void setText(String text) {
        this.mText = text;
    }
}
