/**
 * Fills a template's %1 and %2 with the arguments given in order. A null argument inserts nothing.
 */
public final class Dialog {
    /**
     * Holds the template as given; writeTo reads it fresh on each call, so one Dialog can be
     * written any number of times.
     */
    private final String template;
    /**
     * arg fills these in call order, so the first call supplies %1 and the second %2; a
     * placeholder whose argument was never given reads null here.
     */
    private final String[] args = new String[2];
    private int argCount;

    private Dialog(String template) {
        this.template = template;
    }

    public static final Dialog create(String template) {
        return new Dialog(template);
    }

    public final Dialog arg(String value) {
        this.args[this.argCount++] = value;
        return this;
    }

    public final void writeTo(StringBuffer out) {
        int length = this.template.length();
        for (int i = 0; i < length; ++i) {
            char c = this.template.charAt(i);
            // Only a percent sign followed by 1 or 2 is a placeholder; a trailing percent sign or
            // one before any other character is copied as is.
            if (c == '%' && i + 1 < length && (this.template.charAt(i + 1) == '1' || this.template.charAt(i + 1) == '2')) {
                // The pre-increment skips the digit, and subtracting '1' maps '1' to 0 and '2' to
                // 1; for "Hit %1 for %2" with "imp" and "5" this gives "Hit imp for 5".
                String value = this.args[this.template.charAt(++i) - '1'];
                if (value != null) {
                    out.append(value);
                }
            } else {
                out.append(c);
            }
        }
    }

    public final String toString() {
        StringBuffer out = new StringBuffer(this.template.length() + 16);
        this.writeTo(out);
        return out.toString();
    }
}
