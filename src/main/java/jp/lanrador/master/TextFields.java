package jp.lanrador.master;

/**
 * Plain holder for three text values; every field starts null and the setters accept null
 * unchanged.
 */
public class TextFields {
    private String title;
    private String subtitle;
    private String note;

    public void setTitle(String value) {
        title = value;
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String value) {
        subtitle = value;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setNote(String value) {
        note = value;
    }

    public String getNote() {
        return note;
    }
}
