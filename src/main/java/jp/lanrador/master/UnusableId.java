/*
 * Holds a spot id and an idDiv number; idDiv starts at -1, which ConfigResponse treats as unset.
 */
package jp.lanrador.master;

public class UnusableId {

    private String spotId;
    private int idDiv = -1;

    public void setSpotId(String spotId) {
        this.spotId = spotId;
    }

    public String getSpotId() {
        return spotId;
    }

    public void setIdDiv(int idDiv) {
        this.idDiv = idDiv;
    }

    public int getIdDiv() {
        return idDiv;
    }
}
