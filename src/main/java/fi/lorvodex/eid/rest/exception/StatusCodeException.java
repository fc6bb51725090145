/*
 * Carries an HTTP response inside an unchecked exception, so that code deep in a request can end
 * it with a chosen status instead of a generic 500. The int and HttpStatus constructors resolve or
 * wrap the status and pass it on to the ResponseEntity constructors. Those constructors store the
 * response, or a 500 response when given null. The message and cause only reach RuntimeException;
 * they are not copied into the stored response.
 */
package fi.lorvodex.eid.rest.exception;

import fi.lorvodex.eid.rest.HttpStatus;
import fi.lorvodex.eid.rest.ResponseEntity;

/**
 * This exception class provides the caller with the ability
 * to specify a {@link ResponseEntity} object, overriding
 * the default behavior of a generic 500 error.
 *
 */
public class StatusCodeException extends RuntimeException {

    private final ResponseEntity<?> response;

    public StatusCodeException(int status) {
        this(HttpStatus.resolve(status));
    }

    public StatusCodeException(String message, int status) {
        this(message, HttpStatus.resolve(status));
    }

    public StatusCodeException(String message, Throwable cause, int status) {
        this(message, cause, HttpStatus.resolve(status));
    }

    public StatusCodeException(Throwable cause, int status) {
        this(cause, HttpStatus.resolve(status));
    }

    public StatusCodeException(HttpStatus status) {
        this(ResponseEntity.status(status));
    }

    public StatusCodeException(String message, HttpStatus status) {
        this(message, ResponseEntity.status(status));
    }

    public StatusCodeException(String message, Throwable cause, HttpStatus status) {
        this(message, cause, ResponseEntity.status(status));
    }

    public StatusCodeException(Throwable cause, HttpStatus status) {
        this(cause, ResponseEntity.status(status));
    }

    /**
     * No super call here, so the exception message and cause stay null.
     */
    public StatusCodeException(ResponseEntity response) {
        this.response = response == null ? ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR) : response;
    }

    public StatusCodeException(String message, ResponseEntity response) {
        super(message);
        this.response = response == null ? ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR) : response;
    }

    public StatusCodeException(String message, Throwable cause, ResponseEntity response) {
        super(message, cause);
        this.response = response == null ? ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR) : response;
    }

    public StatusCodeException(Throwable cause, ResponseEntity response) {
        super(cause);
        this.response = response == null ? ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR) : response;
    }

    /**
     * Returns the stored response, or a new 500 response if the field is null.
     */
    public ResponseEntity<?> getResponse() {
        return response == null ? ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR) : response;
    }
}
