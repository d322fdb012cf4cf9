/*
 * Public factory for SenderRequest, whose constructor is package-private; build passes its
 * arguments straight through in the same order.
 */
package lib.permission.sender.core.model;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

public final class SenderRequestBuilder {

    /**
     * Private, so the class is never instantiated.
     */
    private SenderRequestBuilder() {
    }

    public static SenderRequest build(IntentSender intentSender, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) {
        return new SenderRequest(intentSender, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }
}
