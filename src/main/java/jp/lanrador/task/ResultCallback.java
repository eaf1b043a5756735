package jp.lanrador.task;

/**
 * Result of a server request.
 */
public interface ResultCallback {
    /**
     * @param isSuccess  true when the request succeeded
     * @param errorReason the server's err_cd, or on upload success the server time (cur_dt)
     * @param code       HTTP status code
     */
    void onResult(boolean isSuccess, String errorReason, int code);
}
