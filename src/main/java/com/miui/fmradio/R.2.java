/*
 * Holds integer resource identifiers for the radio app, grouped into nested classes by resource
 * kind: arrays, attributes, dimensions, drawables, view ids, layouts, strings and styles. Code
 * elsewhere passes these constants to Android APIs such as getString, inflate and findViewById to
 * reach the matching resource. SleepModeManager, for example, uses the sleep-timer layout, its
 * seekbar and popup ids, and several strings. Every field is a static final int with a constant
 * initializer, so referencing classes copy the value in at compile time and must be rebuilt if a
 * value here changes. There are no methods or mutable state, only names and numbers.
 */
package com.miui.fmradio;

/**
 * Final and holding only nested classes, so it serves purely as a namespace; each identifier is
 * reached as R.<kind>.<name>.
 */
public final class R {

    /**
     * Array identifiers: three vibrate patterns and an fm_mhz_number pair named in the
     * entries/entryValues style, which callers look up by these ids.
     */
    public static final class array {
        public static final int vibrate_pattern_e1 = 2130968576;
        public static final int vibrate_pattern_e2 = 2130968577;
        public static final int vibrate_pattern_e3 = 2130968578;
        public static final int fm_mhz_number_entries = 2130968579;
        public static final int fm_mhz_number_entryValues = 2130968580;
    }

    /**
     * Empty: no custom attributes are declared, so nothing can be referenced under R.attr.
     */
    public static final class attr {
    }

    /**
     * These ints are identifiers, not sizes; callers must resolve them through Resources to get an
     * actual dimension.
     */
    public static final class dimen {
        public static final int text_font_size_small = 2131034112;
        public static final int text_font_size_tiny = 2131034113;
    }

    /**
     * Drawable ids run in steps of one from appicon to up_micro_adjust, in the alphabetical order
     * listed here.
     */
    public static final class drawable {
        public static final int appicon = 2130837504;
        public static final int down_adjust_normal = 2130837505;
        public static final int down_adjust_pressed = 2130837506;
        public static final int down_micro_adjust = 2130837507;
        public static final int ear_piece_mode = 2130837508;
        public static final int ear_piece_normal = 2130837509;
        public static final int ear_piece_pressed = 2130837510;
        public static final int fm = 2130837511;
        public static final int fm_background_bottom = 2130837512;
        public static final int fm_background_top = 2130837513;
        public static final int fm_btn_onoff = 2130837514;
        public static final int fm_home = 2130837515;
        public static final int fm_home_n = 2130837516;
        public static final int fm_home_p = 2130837517;
        public static final int fm_list_mhz = 2130837518;
        /**
         * The ten fm_mhz digit ids are consecutive, so arithmetic on them works: fm_mhz_0 + 7 is
         * 2130837519 + 7 = 2130837526, which is fm_mhz_7.
         */
        public static final int fm_mhz_0 = 2130837519;
        public static final int fm_mhz_1 = 2130837520;
        public static final int fm_mhz_2 = 2130837521;
        public static final int fm_mhz_3 = 2130837522;
        public static final int fm_mhz_4 = 2130837523;
        public static final int fm_mhz_5 = 2130837524;
        public static final int fm_mhz_6 = 2130837525;
        public static final int fm_mhz_7 = 2130837526;
        public static final int fm_mhz_8 = 2130837527;
        public static final int fm_mhz_9 = 2130837528;
        /**
         * fm_mhz_empty and fm_mhz_point follow the digits, so fm_mhz_0 + 10 gives 2130837529, the
         * empty image, not a digit.
         */
        public static final int fm_mhz_empty = 2130837529;
        public static final int fm_mhz_point = 2130837530;
        /**
         * The fm_number set is also consecutive: fm_number_0 + 7 = 2130837538 = fm_number_7, and
         * fm_number_0 + 10 lands on fm_number_point.
         */
        public static final int fm_number_0 = 2130837531;
        public static final int fm_number_1 = 2130837532;
        public static final int fm_number_2 = 2130837533;
        public static final int fm_number_3 = 2130837534;
        public static final int fm_number_4 = 2130837535;
        public static final int fm_number_5 = 2130837536;
        public static final int fm_number_6 = 2130837537;
        public static final int fm_number_7 = 2130837538;
        public static final int fm_number_8 = 2130837539;
        public static final int fm_number_9 = 2130837540;
        public static final int fm_number_point = 2130837541;
        public static final int fm_screen_background = 2130837542;
        public static final int fm_screen_highlight = 2130837543;
        public static final int fm_station_list_bg = 2130837544;
        public static final int fm_station_list_bottom_bg = 2130837545;
        public static final int fm_statusbar_icon = 2130837546;
        public static final int fm_switch_off_normal = 2130837547;
        public static final int fm_switch_off_press = 2130837548;
        public static final int ic_list_empty = 2130837549;
        public static final int ic_media_play = 2130837550;
        public static final int ic_menu_exit = 2130837551;
        public static final int ic_menu_jump = 2130837552;
        public static final int ic_menu_new_station = 2130837553;
        public static final int ic_menu_save_station = 2130837554;
        public static final int ic_menu_scan = 2130837555;
        public static final int ic_menu_sleep_mode = 2130837556;
        public static final int last_station_button = 2130837557;
        public static final int last_station_normal = 2130837558;
        public static final int last_station_pressed = 2130837559;
        public static final int lound_speaker_mode = 2130837560;
        public static final int lound_speaker_normal = 2130837561;
        public static final int lound_speaker_pressed = 2130837562;
        public static final int mhz = 2130837563;
        public static final int next_station_button = 2130837564;
        public static final int next_station_normal = 2130837565;
        public static final int next_station_pressed = 2130837566;
        public static final int pop_progress_bg = 2130837567;
        public static final int sleep_mode = 2130837568;
        public static final int stations_list_button = 2130837569;
        public static final int stations_list_normal = 2130837570;
        public static final int stations_list_pressed = 2130837571;
        public static final int up_adjust_normal = 2130837572;
        public static final int up_adjust_pressed = 2130837573;
        public static final int up_micro_adjust = 2130837574;
    }

    /**
     * View ids for findViewById. SleepModeManager looks up seekbar and pop_up_time inside the
     * inflated sleep_mode_select_quit_time layout; if either is absent there, findViewById returns
     * null and the later calls on it fail.
     */
    public static final class id {
        public static final int station_frequency = 2131230720;
        public static final int station_name = 2131230721;
        public static final int station_input = 2131230722;
        public static final int fm_main = 2131230723;
        public static final int btn_output_mode = 2131230724;
        public static final int btn_onoff = 2131230725;
        public static final int fm_screen = 2131230726;
        public static final int station_info = 2131230727;
        public static final int fm_label = 2131230728;
        public static final int iv_sleep_mode = 2131230729;
        public static final int tv_recording_status = 2131230730;
        public static final int tv_station_name = 2131230731;
        public static final int image_number = 2131230732;
        /**
         * The five Img_switcher ids are consecutive, from 2131230733 to 2131230737.
         */
        public static final int Img_switcher1 = 2131230733;
        public static final int Img_switcher2 = 2131230734;
        public static final int Img_switcher3 = 2131230735;
        public static final int Img_switcher4 = 2131230736;
        public static final int Img_switcher5 = 2131230737;
        public static final int radio_text_tv = 2131230738;
        public static final int micro_adjust = 2131230739;
        public static final int btn_reduce = 2131230740;
        public static final int btn_add = 2131230741;
        public static final int btn_stations_list = 2131230742;
        public static final int btn_seekbackward = 2131230743;
        public static final int btn_seekforward = 2131230744;
        public static final int pop_up_time = 2131230745;
        public static final int left = 2131230746;
        public static final int seekbar = 2131230747;
        public static final int right = 2131230748;
        public static final int stations_list = 2131230749;
        public static final int home = 2131230750;
        public static final int station_list_view = 2131230751;
        public static final int station_empty_view = 2131230752;
        public static final int play_station_btn = 2131230753;
        public static final int tv_freq = 2131230754;
        public static final int tv_freq_name = 2131230755;
        public static final int iv_play_icon = 2131230756;
    }

    /**
     * Layout ids for inflation. sleep_mode_select_quit_time is inflated by SleepModeManager with a
     * null parent and placed into a dialog through setView.
     */
    public static final class layout {
        public static final int dialog_edit_text = 2130903040;
        public static final int jump_to_station_dialog = 2130903041;
        public static final int main = 2130903042;
        public static final int save_station_dialog = 2130903043;
        public static final int sleep_mode_select_quit_time = 2130903044;
        public static final int station_list = 2130903045;
        public static final int station_list_item = 2130903046;
    }

    /**
     * Strings are grouped by feature rather than by number, so the ids do not ascend down this
     * list; look them up by name only.
     */
    public static final class string {
        public static final int fmradio_service_label = 2131099672;
        public static final int app_name = 2131099653;
        public static final int ok = 2131099693;
        public static final int cancel = 2131099654;
        public static final int close = 2131099657;
        public static final int exit = 2131099662;
        public static final int exit_fm = 2131099714;
        public static final int clear = 2131099656;
        public static final int empty = 2131099660;
        public static final int fm = 2131099663;
        public static final int frequency = 2131099674;
        public static final int station_freq_format = 2131099703;
        public static final int station_list_item_freq_format = 2131099704;
        public static final int mhz = 2131099691;
        public static final int frequency_out_of_range = 2131099676;
        public static final int frequency_already_exist = 2131099675;
        public static final int frequency_should_not_null = 2131099677;
        public static final int alert_title_input_station = 2131099650;
        public static final int input_station = 2131099679;
        public static final int preset = 2131099695;
        public static final int stations_list = 2131099707;
        public static final int hint_station_name = 2131099678;
        public static final int station_name = 2131099705;
        public static final int alert_message_delete_station = 2131099648;
        public static final int alert_title_delete = 2131099649;
        public static final int alert_title_save_station = 2131099652;
        public static final int menu_by_headset = 2131099681;
        public static final int menu_by_loudspeaker = 2131099682;
        public static final int menu_delete = 2131099683;
        public static final int menu_edit = 2131099684;
        public static final int menu_exit = 2131099685;
        public static final int menu_jump = 2131099686;
        public static final int menu_new_station = 2131099687;
        public static final int menu_play = 2131099688;
        public static final int menu_save_station = 2131099689;
        public static final int menu_scan = 2131099690;
        public static final int scan = 2131099698;
        public static final int fmradio_on_airplane_mode_in_listen = 2131099670;
        public static final int fmradio_no_headset_in_listen = 2131099669;
        public static final int fmradio_waiting_for_power_on = 2131099673;
        public static final int fmradio_airplane_mode_enable_at_begin = 2131099664;
        public static final int fmradio_in_calling_at_begin = 2131099668;
        public static final int station_format_error = 2131099702;
        public static final int station_name_already_used = 2131099706;
        public static final int alert_title_new_station = 2131099651;
        public static final int default_time = 2131099658;
        public static final int sleep_mode = 2131099701;
        /**
         * Shown as a toast when showSelectTimeDialog finds an active timer and clears it.
         */
        public static final int cancel_sleep_mode = 2131099655;
        public static final int fmradio_found_format = 2131099666;
        public static final int fmradio_found_station = 2131099667;
        public static final int fmradio_scan_begin_msg = 2131099671;
        public static final int error_mem_full = 2131099661;
        public static final int fmradio_clear_confirm_msg = 2131099665;
        public static final int stations_list_empty = 2131099708;
        public static final int toast_edit_save_station_fail = 2131099711;
        public static final int edit_station = 2131099659;
        public static final int saved = 2131099697;
        public static final int toast_save_station = 2131099713;
        /**
         * Title of the sleep-timer dialog.
         */
        public static final int select_quit_time = 2131099699;
        public static final int min_time = 2131099692;
        public static final int max_time = 2131099680;
        /**
         * quit_warining, spelled as it stands, is formatted with the chosen minute count as its
         * only argument, so its text needs exactly one matching integer placeholder.
         */
        public static final int quit_warining = 2131099696;
        /**
         * Formatted with the clamped minute count as its only argument, so it too needs one
         * integer placeholder.
         */
        public static final int popup_time = 2131099694;
        public static final int toast_delete_station = 2131099709;
        public static final int service_start_error_msg = 2131099700;
        public static final int toast_delete_station_fail = 2131099710;
        public static final int toast_edit_station = 2131099712;
    }

    /**
     * Style ids; these are references resolved by the framework, not style objects.
     */
    public static final class style {
        public static final int FMRadioTheme = 2131165184;
        public static final int FMRadioActionBarStyle = 2131165185;
        public static final int TextAppearanceFMStatus = 2131165186;
    }
}
