/*
 * Holds the six arguments that startIntentSenderForResult takes, so that one IntentSender launch
 * can be described now and started later. Instances are made only through SenderRequestBuilder,
 * because the constructor is package-private.
 */
package lib.permission.sender.core.model;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

/**
 * An IntentSender to start for a result, with the arguments of startIntentSenderForResult.
 */
public class SenderRequest {

    public final IntentSender intentSender;
    public final Intent fillInIntent;
    public final int flagsMask;
    public final int flagsValues;
    public final int extraFlags;
    public final Bundle options;

    /**
     * Stores each argument as given, with no null checks and no copies of the Intent or the
     * Bundle.
     */
    SenderRequest(IntentSender intentSender, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) {
        this.intentSender = intentSender;
        this.fillInIntent = fillInIntent;
        this.flagsMask = flagsMask;
        this.flagsValues = flagsValues;
        this.extraFlags = extraFlags;
        this.options = options;
    }
}
