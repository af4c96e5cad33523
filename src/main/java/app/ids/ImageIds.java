/*
 * Holds four named integer constants, with no methods or mutable state.
 */
package app.ids;

public final class ImageIds {
	 public static final int imageA = 0x7f020002;
    public static final int imageB = 0x7f020003;
    public static final int imageC = 0x7f02000e;
    public static final int imageD = 0x7f02000f;
}
