package com.miui.radio.ui.listener;

/**
 * This is a static class for managing activity and fragment callback between each other.
 * That means implementing from common interface.
 */
public class FragmentInterface {
    //Fragment LISTENER TYPE: THEME | UPDATE
    public static final int LISTENER_TYPE_THEME = 0x01;
    public static final int LISTENER_TYPE_UPDATE = 0x02;

    /**
     * Marker interface with no methods, giving the theme and update listeners a common type.
     */
    public interface FragmentBaseListener {
    }

    public interface FragmentThemeListener extends FragmentBaseListener {
        int getThemeRes();
    }

    public interface FragmentUpdateListener extends FragmentBaseListener {
        void showUpdateIcon();
    }


}
