package com.lannofen.blelib;

import android.content.Intent;

/**
 * Carries a GATT event to the screens through EventBus. The intent's action names the event and
 * its extras hold any received data.
 */
public class BroadcastEvent {

    private final Intent intent;

    public BroadcastEvent(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
