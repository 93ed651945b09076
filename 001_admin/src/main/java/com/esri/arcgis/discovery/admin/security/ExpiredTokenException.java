/*
 * Signals an expired token. As a subtype of InvalidTokenException, it is caught by handlers for
 * invalid tokens, and each constructor passes its arguments straight to the parent.
 */
package com.esri.arcgis.discovery.admin.security;

/**
 * <p>
 *      Exception for expired token.
 * </p>
 */
public class ExpiredTokenException extends InvalidTokenException {

    public ExpiredTokenException(String msg) {
        super(msg);
    }

    public ExpiredTokenException(Throwable cause) {
        super(cause);
    }

    public ExpiredTokenException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
