/*
 * When a Remote Config fetch completes, even after a failure, reads the cool_time long and applies
 * it as the shared interstitial cooldown's minimum interval, if one exists.
 */
package com.jaldetor.silentCamera

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class CoolTimeListener(private val remoteConfig: FirebaseRemoteConfig) : OnCompleteListener<Boolean> {
    override fun onComplete(task: Task<Boolean>) {
        val coolTime = remoteConfig.getLong("cool_time")
        MyApplication.interstitialAd?.setMinInterval(coolTime)
    }
}
