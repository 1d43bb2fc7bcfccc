package com.miui.fmradio;

interface IFMRadioPlayerService {
    int getServiceStatus();
    boolean open();
    boolean close();
    boolean tune(int freq);
    boolean seek(int direction);
    boolean setVolume(int volume);
    boolean setMute(int mode);
    boolean isMute();
    int getAudioRouting();
    boolean setFMSwitchOffFlag(boolean flag);
    boolean isPhoneStatusIdle();
    void unmuteFMOnResume();
}
