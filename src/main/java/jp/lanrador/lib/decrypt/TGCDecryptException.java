package jp.lanrador.lib.decrypt;

/**
 * Thrown when a TGC ID can't be read.
 */
public class TGCDecryptException extends Exception {
    /**
     * Carries only a message, with no cause attached.
     */
    public TGCDecryptException(String message) {
        super(message);
    }
}
