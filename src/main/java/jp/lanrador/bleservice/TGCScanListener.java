package jp.lanrador.bleservice;

import java.util.List;

/**
 * Scan call backs
 */
public interface TGCScanListener {
    /**
     * Scan was changed state
     *
     * @param state Scan state
     *
     * @see TGCState
     */
    void changeState(TGCState state);

    /**
     * Scan error.
     *
     * @param errorCode Error code
     */
    void didFailWithError(TGCErrorCode errorCode);

    /**
     * Find LanraDor.
     *
     * @param lanrador LanraDor data
     */
    void didDiscoverdLanrador(LanraDor lanrador);

    /**
     * Periodic response call back.
     *
     * @param tagcasts {@link List} of {@link LanraDor}
     */
    void didScannedTagcasts(List<LanraDor> tagcasts);

    /**
     * Scanned TagCasts ordered by signal strength.
     *
     * @param tagcasts {@link List} of {@link LanraDor}
     */
    void didScannedStrengthOrderTagcasts(List<LanraDor> tagcasts);
}
