/*
 * Each call to request adds a new headless fragment that points back to this launcher and holds
 * the request. The fragment's onCreate starts the IntentSender, and its onActivityResult passes
 * the result code, data and any send exception to finish. finish removes the fragment, then picks
 * a callback. Callbacks are read only inside finish, so whichever were last set before the result
 * arrives are the ones called.
 */
package lib.permission.sender.core;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import lib.permission.sender.core.model.SenderRequest;

/**
 * Starts an IntentSender (e.g. a system consent screen) for a result through a headless fragment:
 * RESULT_OK goes to onResult, anything else to onFailure. The request starts once the fragment is
 * attached, so the callbacks may be set after {@link #request(SenderRequest)}.
 */
public class SenderLauncher {

    public interface ResultCallback {
        void onSenderResult(@Nullable Intent data);
    }

    public interface FailureCallback {
        void onSenderFailure(Exception e);
    }

    /**
     * One fixed code is enough because each fragment carries exactly one request; onActivityResult
     * ignores any other code.
     */
    private static final int REQUEST_CODE = 1;

    private final FragmentActivity activity;
    private ResultCallback resultCallback;
    private FailureCallback failureCallback;

    public SenderLauncher(FragmentActivity activity) {
        this.activity = activity;
    }

    public void request(SenderRequest request) {
        SenderFragment fragment = new SenderFragment();
        fragment.launcher = this;
        fragment.request = request;
        // Added with no container and no tag; commitAllowingStateLoss lets the add go through
        // after onSaveInstanceState, where commit would throw IllegalStateException.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
    }

    public SenderLauncher onResult(ResultCallback callback) {
        this.resultCallback = callback;
        return this;
    }

    public SenderLauncher onFailure(FailureCallback callback) {
        this.failureCallback = callback;
        return this;
    }

    private void finish(SenderFragment fragment, int resultCode, @Nullable Intent data, Exception error) {
        // Removal is queued before either callback runs, so a callback that calls request again
        // gets a separate fragment.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        if (error == null && resultCode == Activity.RESULT_OK) {
            if (resultCallback != null) resultCallback.onSenderResult(data);
        } else if (failureCallback != null) {
            // A non-OK code with no exception, for example RESULT_CANCELED (0), becomes an
            // Exception with the message "Request not granted: 0".
            failureCallback.onSenderFailure(error != null ? error : new Exception("Request not granted: " + resultCode));
        }
    }

    public static class SenderFragment extends Fragment {
        SenderLauncher launcher;
        SenderRequest request;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (launcher == null) {
                // Recreated by the system without its launcher: nobody waits for the result.
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            try {
                startIntentSenderForResult(request.intentSender, REQUEST_CODE, request.fillInIntent,
                        request.flagsMask, request.flagsValues, request.extraFlags, request.options);
            } catch (IntentSender.SendIntentException e) {
                // A send that fails right away is reported through finish with the thrown
                // exception, so onFailure gets it instead of a result-code message.
                launcher.finish(this, Activity.RESULT_CANCELED, null, e);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_CODE || launcher == null) return;
            // Read as a Serializable and cast; when the extra is absent this is null, so a plain
            // cancel falls through to the result-code message.
            Exception error = data == null ? null : (Exception) data.getSerializableExtra(
                    ActivityResultContracts.StartIntentSenderForResult.EXTRA_SEND_INTENT_EXCEPTION);
            launcher.finish(this, resultCode, data, error);
        }
    }
}
