/**
 * The level transition: the path of the next map, which menu 11 loads.
 */
public final class TransitionScreen {
    /**
     * Static, so one path is pending at a time and a new transition replaces it.
     */
    public static StringBuffer nextMapPath;
}
