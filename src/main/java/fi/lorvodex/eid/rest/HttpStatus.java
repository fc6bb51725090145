package fi.lorvodex.eid.rest;

/**
 * HTTP status codes used by the REST endpoints
 */
public enum HttpStatus {
    OK(200),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    METHOD_NOT_ALLOWED(405),
    INTERNAL_SERVER_ERROR(500);

    private final int value;

    HttpStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @param value numeric status code
     * @return matching status, null if the code is not known
     */
    public static HttpStatus resolve(int value) {
        for (HttpStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return null;
    }
}
