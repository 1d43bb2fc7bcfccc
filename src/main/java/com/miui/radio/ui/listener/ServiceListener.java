/*
 * Contract for UI parts that receive the playback service, add the intent actions they want, and
 * handle matching intents.
 */
package com.miui.radio.ui.listener;

import android.content.Intent;

import com.miui.radio.service.IRadioPlaybackService;

import java.util.Set;

public interface ServiceListener {

    void handleServiceNotification(Intent intent);

    void setService(IRadioPlaybackService service);

    void getServiceActions(Set<String> actionsToHandle);
}
