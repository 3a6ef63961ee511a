/*
 * Checked exception that wraps the underlying failure as its cause and adds a numeric error code
 * and a detail text.
 */
package com.mirero.news.domain.exceptions;

public class ParsingException extends Exception {

    protected long errorCode;

    protected String details;

    public ParsingException(long code, Exception rootCause, String details) {
        // The root cause becomes getCause() and appears in the stack trace.
        super(rootCause);
        this.errorCode = code;
        this.details = details;
    }

    /**
     * @return the details
     */
    public String getDetails() {
        return details;
    }
}
