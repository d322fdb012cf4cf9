package common.library.core.ads;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * 전면 광고를 최소 간격(쿨다운)을 두고 표시하는 매니저.
 */
public interface InterstitialCooldown {
    void showAd(Context ctx, Function0<Unit> onComplete);

    void setMinInterval(long min);

    void destroy();
}
