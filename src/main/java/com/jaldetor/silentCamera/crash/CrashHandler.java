/*
 * Keeps rating state in the "apprate_prefs" preferences. start records the first launch time and
 * the launch count, installs this object as the default uncaught exception handler, and asks once
 * for a rating after enough days and launches. uncaughtException stores a crash flag, which blocks
 * the prompt on later launches, and then hands off to the previous handler. setInterval and
 * setMaxCount must be called before start, because start reads both values.
 */
package com.jaldetor.silentCamera.crash;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.jaldetor.silentCamera.R;

import java.util.concurrent.TimeUnit;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    // 기존 핸들러
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Written by both start and uncaughtException.
     */
    SharedPreferences prefs;
    private Context context;
    // 평가 요청까지 필요한 첫 실행 후 일수와 실행 횟수
    private long interval;
    private long maxCount;

    /**
     * The handler passed in is kept to forward crashes to; start then replaces the process default
     * with this object.
     */
    public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler, Context context) {
        prefs = context.getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE);
        this.defaultHandler = defaultHandler;
        this.context = context;
    }

    public CrashHandler(Context context) {
        // Captures whichever default handler is installed when this object is constructed.
        this(Thread.getDefaultUncaughtExceptionHandler(), context);
    }

    public CrashHandler setInterval(long days) {
        this.interval = days;
        return this;
    }

    public CrashHandler setMaxCount(long count) {
        this.maxCount = count;
        return this;
    }

    /**
     * Counts this launch, installs this handler as the default one, and asks once to rate the app
     * when interval days and maxCount launches have passed and no crash was recorded.
     */
    public void start() {
        long now = System.currentTimeMillis();
        // On the first run, "now" is stored, so the first launch time stays fixed afterwards.
        long firstLaunch = prefs.getLong("pref_first_launch_time", now);
        // The count includes the current launch.
        long launches = prefs.getLong("pref_launch_count", 0) + 1;
        prefs.edit()
                .putLong("pref_first_launch_time", firstLaunch)
                .putLong("pref_launch_count", launches)
                .apply();
        Thread.setDefaultUncaughtExceptionHandler(this);

        if (prefs.getBoolean("pref_app_has_crashed", false) || prefs.getBoolean("pref_rate_asked", false)) return;
        // With maxCount 5 and interval 3, the fifth launch four days after the first shows the
        // dialog and the fourth does not; if neither setter was called, both are 0 and the first
        // launch qualifies.
        if (launches < maxCount || now - firstLaunch < TimeUnit.DAYS.toMillis(interval)) return;
        // Stored before the dialog is shown, so the prompt appears at most once, even if it is
        // dismissed.
        prefs.edit().putBoolean("pref_rate_asked", true).apply();
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.camera"));
                    context.startActivity(intent);
                })
                .setNegativeButton(R.string.rate_later, null)
                .show();
    }

    /**
     * Uses commit, which writes synchronously, so the flag is saved before the crash is handed on.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // 크래시 발생 여부를 SharedPreferences에 저장
        prefs.edit()
                .putBoolean("pref_app_has_crashed", true)
                .commit();
        // 기존 핸들러로 전달
        defaultHandler.uncaughtException(t, e);
    }
}
