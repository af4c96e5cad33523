package app.util2;

public class BitFlags {

    /**
     * True when every bit of flag is set in flags.
     */
    public static boolean containsFlags(int flag, int flags) {
        return (flags & flag) == flag;
    }
}
