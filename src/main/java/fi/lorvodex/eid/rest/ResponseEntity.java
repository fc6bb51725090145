package fi.lorvodex.eid.rest;

public class ResponseEntity<T> {

    private boolean emptyBody = false;

    private T body;
    private HttpStatus status = HttpStatus.OK;

    public ResponseEntity(T body) {
        this.body = body;
    }

    public ResponseEntity(HttpStatus status) {
        this.emptyBody = true;
        this.status = status;
    }

    public ResponseEntity(T body, HttpStatus status) {
        this.body = body;
        this.status = status;
    }

    // Some static builder methods to make callsites simpler

    public static <T> ResponseEntity<T> build(T body) {
        return new ResponseEntity<>(body);
    }

    public static ResponseEntity<?> status(HttpStatus status) {
        return new ResponseEntity<>(status);
    }

    public static <T> ResponseEntity<T> build(T body, HttpStatus status) {
        return new ResponseEntity<>(body, status);
    }

    public static <T> ResponseEntity<T> ok(T from) {
        return new ResponseEntity<>(from, HttpStatus.OK);
    }

    /**
     * Returns true if only status should be written to result
     *
     * @return true if only status should be written
     */
    boolean isBodyEmpty() {
        return emptyBody;
    }

    /**
     * @return the body
     */
    public T getBody() {
        return body;
    }

    /**
     * @param body the body to set
     */
    public void setBody(T body) {
        this.body = body;
        emptyBody = false;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(HttpStatus status) {
        this.status = status;
    }

    /**
     * @return the status
     */
    public HttpStatus getStatus() {
        return status;
    }

}
