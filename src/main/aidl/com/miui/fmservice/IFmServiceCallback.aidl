package com.miui.fmservice;

import android.os.Bundle;

/**
 * Replies of the tuner: the int "callback_flag" says which (9 powered up, 10 powered down,
 * 15 tuned, with float "key_tune_to_station", 16 seek done, with float "key_seek_to_station").
 */
interface IFmServiceCallback {
    void onCallback(in Bundle bundle);
}
