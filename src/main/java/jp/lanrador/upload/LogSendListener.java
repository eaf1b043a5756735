package jp.lanrador.upload;

/**
 * Result of an access log upload.
 */
public interface LogSendListener {
    /**
     * @param curDt the server time (yyyyMMddHHmmss) from the upload response
     */
    void onSendFinished(String curDt);
}
