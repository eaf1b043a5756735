package jp.lanrador.task;

/**
 * Result of a server request.
 */
public interface ResultCallback {
    /**
     * @param isSuccess  true when the request succeeded
     * @param errorReason the server's err_cd; an access log upload gives the server time (cur_dt)
     *                    here instead, or null when it failed
     * @param code       HTTP status code
     */
    void onResult(boolean isSuccess, String errorReason, int code);
}
