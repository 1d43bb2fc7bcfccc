package miui;

/**
 * Stand-in for the platform framework's resources (miui.R), which no registry serves: the
 * styles the code names, mapped to the platform's own themes (real style resource ids, as
 * ContextThemeWrapper and setThemeRes need).
 */
public final class R {
    public static final class style {
        public static final int Theme_Light = android.R.style.Theme_DeviceDefault_Light;
        public static final int Theme_Light_NoTitle = android.R.style.Theme_DeviceDefault_Light_NoActionBar;
    }
}
