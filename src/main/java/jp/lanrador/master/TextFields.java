package jp.lanrador.master;

/**
 * Holds a spot id, its entity number and its custom id; every field starts null and the setters
 * accept null unchanged.
 */
public class TextFields {
    private String spotId;
    private String entityNumber;
    private String customId;

    public void setSpotId(String value) {
        spotId = value;
    }

    public String getSpotId() {
        return spotId;
    }

    public void setEntityNumber(String value) {
        entityNumber = value;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setCustomId(String value) {
        customId = value;
    }

    public String getCustomId() {
        return customId;
    }
}
