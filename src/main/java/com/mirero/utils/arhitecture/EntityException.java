/*
 * Checked exception that carries an arbitrary payload and an optional cause; getPayload casts the
 * payload unchecked to the type the caller assigns it to.
 */
package com.mirero.utils.arhitecture;

public class EntityException extends Exception {

    private Object payload;

    public EntityException(Exception cause, Object payload) {
        super(cause);
        this.payload = payload;
    }

    public EntityException(Object payload) {
        this(null, payload);
    }

    @SuppressWarnings("unchecked")
    public <T> T getPayload() {
        return (T) payload;
    }
}
