package com.jaldetor.silentCamera.crash;

import android.content.Context;
import android.content.SharedPreferences;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    // 기존 핸들러
    private Thread.UncaughtExceptionHandler defaultHandler;
    SharedPreferences prefs;

    public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler, Context context) {
        prefs = context.getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE);
        this.defaultHandler = defaultHandler;
    }

    /**
     * The flag is written with a synchronous commit so it is stored before control passes to the
     * previous handler, which usually ends the process.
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
