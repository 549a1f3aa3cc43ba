package com.zenvania.param.hm2_zenvania;

import android.app.IntentService;

/**
 * Base of GatorService: android.app.IntentService hands each intent in turn to onHandleIntent on
 * one worker thread and stops the service when none is left.
 */
public abstract class MyIntentService extends IntentService {

    public MyIntentService(String name) {
        super(name);
    }
}
