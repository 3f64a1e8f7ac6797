package app.laundry;

/**
 * Settings list row holding only a section title.
 */
public class TextItem {
    private final String text;

    public TextItem(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }
}
