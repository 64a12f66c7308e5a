/*
 * Runs one whole session and prints the callbacks without asserting, so it fails only on an
 * exception. Both stores get the same two products at $0.99, so the platform property alone picks
 * the store. The looper is idled after each call because store answers may be posted to it. paying
 * is never set, so the single purchase is not completed on either store.
 */
package org.cocos2dx.cpp;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import amazonappstore.ShadowPurchasingService;

import com.amazon.device.iap.model.ProductType;
import com.rennoto.plugin.iap.IAP;
import com.rennoto.plugin.iap.ShadowIAP;

import googleplay.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android (here Robolectric) launches AppActivity, then this does what the game's C++
 * does with IAP and prints every native callback that comes back.
 * Run with: mvn -B test -Dtest=AppStart [-Dplatform=AMAZON]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowIAP.reset();
        PlayStore.reset();
        ShadowPurchasingService.reset();
        // ANDROID is used when no platform property is given.
        ShadowIAP.targetPlatform = System.getProperty("platform", "ANDROID");
        ShadowIAP.products = new String[] {"remove_ads", "coin_pack"};
        ShadowIAP.publicKey = PlayStore.publicKey();
        for (String id : ShadowIAP.products) {
            PlayStore.catalogue.put(id, "$0.99");
            // Offered as ENTITLED because the Amazon client reports only entitled products.
            ShadowPurchasingService.offer(id, "$0.99", ProductType.ENTITLED);
        }

        Robolectric.buildActivity(AppActivity.class).setup();
        IAP.initIAP();
        shadowOf(getMainLooper()).idle();
        IAP.requestProducts();
        shadowOf(getMainLooper()).idle();
        IAP.purchase(ShadowIAP.products[0]);
        shadowOf(getMainLooper()).idle();
        IAP.restore();
        shadowOf(getMainLooper()).idle();

        System.out.println("Native callbacks (" + ShadowIAP.targetPlatform + "):");
        for (String callback : ShadowIAP.callbacks) {
            System.out.println("  " + callback);
        }
    }
}
