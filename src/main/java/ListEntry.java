/**
 * A menu row: its text, an optional right-aligned value, and flags (1 disabled, 2 centred).
 */
public final class ListEntry {
    public String text;
    public String value;
    /**
     * Headings use 3: disabled and centred.
     */
    public int flags;

    public ListEntry(String text, String value, int flags) {
        this.text = text;
        this.value = value;
        this.flags = flags;
    }
}
