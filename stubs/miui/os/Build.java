package miui.os;

/**
 * Stand-in for the platform framework's miui.os.Build: the device-model flags that the app reads.
 * This host is none of those devices, so each flag is false.
 */
public class Build {
    public static final boolean IS_MIONE = false;
    public static final boolean IS_HONGMI = false;
    public static final boolean IS_HONGMI_TWO = false;
    public static final boolean IS_HONGMI_TWO_A = false;
    public static final boolean IS_HONGMI_TWO_S = false;
}
