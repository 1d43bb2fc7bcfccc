/*
 * Stand-in for the device's libfmradio_jni.so, the FM chip behind FMRadioPlayer's native methods,
 * which is not on this host. It keeps the tuned frequency (kHz, 87500-108000) and the stations on
 * air, read at setup from the system property "fm.stations" in MHz, comma separated (as the newer
 * tuner's stand-in, com.miui.fmservice.FmService): a seek goes to the next or previous of them, or
 * stops at the band edge with status 2 when there is none. Each command is answered at once
 * through FMRadioPlayer.postEventFromNative(ref, 0, command, status, frequency in kHz).
 * Built by the pom with the machine's gcc and the JDK's JNI headers.
 */
#include <jni.h>
#include <stdlib.h>

#define LOW_FREQUENCY 87500
#define HIGH_FREQUENCY 108000
#define MAX_STATIONS 64

enum { CMD_OPEN = 0, CMD_CLOSE = 1, CMD_SET_BAND = 3, CMD_TUNE = 4, CMD_SEEK = 8,
       CMD_SET_VOLUME = 10, CMD_SET_DEEMPHASIS_FILTER = 12, CMD_SET_MUTE = 14,
       CMD_POWERON = 18, CMD_POWEROFF = 19 };
enum { STATUS_SUCCESS = 0, STATUS_FAILED = 1, STATUS_SEEK_REACH_BAND_LIMIT = 2 };

static jclass sPlayerClass;
static jmethodID sPostEvent;
static jobject sWeakRef;
static int sFrequency = LOW_FREQUENCY;
static int sStations[MAX_STATIONS];
static int sStationCount;

static jboolean answer(JNIEnv *env, int command, int status) {
    if (sWeakRef != NULL) {
        (*env)->CallStaticVoidMethod(env, sPlayerClass, sPostEvent, sWeakRef, 0, command, status,
                sFrequency);
    }
    return JNI_TRUE;
}

static void readStations(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "fm.stations"));
    sStationCount = 0;
    if (value == NULL) {
        return;
    }
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    const char *p = text;
    while (*p != '\0' && sStationCount < MAX_STATIONS) {
        char *end;
        double mhz = strtod(p, &end);
        if (end == p) {
            p++;
            continue;
        }
        int khz = (int) (mhz * 1000 + 0.5);
        if (khz >= LOW_FREQUENCY && khz <= HIGH_FREQUENCY) {
            sStations[sStationCount++] = khz;
        }
        p = end;
    }
    (*env)->ReleaseStringUTFChars(env, value, text);
}

JNIEXPORT void JNICALL Java_com_miui_fmradio_FMRadioPlayer_native_1setup(JNIEnv *env,
        jobject thiz, jobject weakRef) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    if (sPlayerClass != NULL) {
        (*env)->DeleteGlobalRef(env, sPlayerClass);
    }
    if (sWeakRef != NULL) {
        (*env)->DeleteGlobalRef(env, sWeakRef);
    }
    sPlayerClass = (jclass) (*env)->NewGlobalRef(env, cls);
    sPostEvent = (*env)->GetStaticMethodID(env, cls, "postEventFromNative",
            "(Ljava/lang/Object;IIII)V");
    sWeakRef = (*env)->NewGlobalRef(env, weakRef);
    (*env)->SetIntField(env, thiz, (*env)->GetFieldID(env, cls, "mNativeContext", "I"), 1);
    readStations(env);
}

JNIEXPORT void JNICALL Java_com_miui_fmradio_FMRadioPlayer_native_1finalize(JNIEnv *env,
        jobject thiz) {
    if (sWeakRef != NULL) {
        (*env)->DeleteGlobalRef(env, sWeakRef);
        sWeakRef = NULL;
    }
    (*env)->SetIntField(env, thiz,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeContext", "I"), 0);
}

JNIEXPORT jboolean JNICALL Java_com_miui_fmradio_FMRadioPlayer_powerOnDevice(JNIEnv *env,
        jobject thiz) {
    return answer(env, CMD_POWERON, STATUS_SUCCESS);
}

JNIEXPORT jboolean JNICALL Java_com_miui_fmradio_FMRadioPlayer_powerOffDevice(JNIEnv *env,
        jobject thiz) {
    return answer(env, CMD_POWEROFF, STATUS_SUCCESS);
}

JNIEXPORT jboolean JNICALL Java_com_miui_fmradio_FMRadioPlayer_open(JNIEnv *env, jobject thiz) {
    return answer(env, CMD_OPEN, STATUS_SUCCESS);
}

JNIEXPORT jboolean JNICALL Java_com_miui_fmradio_FMRadioPlayer_close(JNIEnv *env, jobject thiz) {
    return answer(env, CMD_CLOSE, STATUS_SUCCESS);
}

JNIEXPORT jboolean JNICALL Java_com_miui_fmradio_FMRadioPlayer_setBand(JNIEnv *env, jobject thiz,
        jint band) {
    return answer(env, CMD_SET_BAND, STATUS_SUCCESS);
}

JNIEXPORT jboolean JNICALL Java_com_miui_fmradio_FMRadioPlayer_setEmphasisFilter(JNIEnv *env,
        jobject thiz, jint value) {
    return answer(env, CMD_SET_DEEMPHASIS_FILTER, STATUS_SUCCESS);
}

JNIEXPORT jboolean JNICALL Java_com_miui_fmradio_FMRadioPlayer_setVolume(JNIEnv *env, jobject thiz,
        jint value) {
    return answer(env, CMD_SET_VOLUME, STATUS_SUCCESS);
}

JNIEXPORT jboolean JNICALL Java_com_miui_fmradio_FMRadioPlayer_setMute(JNIEnv *env, jobject thiz,
        jint muteMode) {
    return answer(env, CMD_SET_MUTE, STATUS_SUCCESS);
}

JNIEXPORT jboolean JNICALL Java_com_miui_fmradio_FMRadioPlayer_tune(JNIEnv *env, jobject thiz,
        jint freq) {
    if (freq < LOW_FREQUENCY || freq > HIGH_FREQUENCY) {
        return answer(env, CMD_TUNE, STATUS_FAILED);
    }
    sFrequency = freq;
    return answer(env, CMD_TUNE, STATUS_SUCCESS);
}

JNIEXPORT jboolean JNICALL Java_com_miui_fmradio_FMRadioPlayer_seek(JNIEnv *env, jobject thiz,
        jint direction) {
    int found = -1;
    for (int i = 0; i < sStationCount; i++) {
        int s = sStations[i];
        if (direction == 1 ? (s > sFrequency && (found < 0 || s < found))
                : (s < sFrequency && (found < 0 || s > found))) {
            found = s;
        }
    }
    if (found < 0) {
        sFrequency = direction == 1 ? HIGH_FREQUENCY : LOW_FREQUENCY;
        return answer(env, CMD_SEEK, STATUS_SEEK_REACH_BAND_LIMIT);
    }
    sFrequency = found;
    return answer(env, CMD_SEEK, STATUS_SUCCESS);
}
