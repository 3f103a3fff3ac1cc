/*
 * Stand-in for the maker's signals SDK (which can't be had): thrown when ingestion refuses the
 * credentials of a post.
 */
package io.nortevel.sasdk.backend.exception;

import java.io.IOException;

/**
 * Ingestion answered 401 or 403.
 */
public class AuthenticationException extends IOException {

    public AuthenticationException(String message) {
        super(message);
    }
}
