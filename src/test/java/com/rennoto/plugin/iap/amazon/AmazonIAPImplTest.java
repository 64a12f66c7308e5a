/*
 * Robolectric tests of AmazonIAPImpl through the static IAP entry points, run against the shadowed
 * PurchasingService. Each test resets ShadowIAP and the shadow, targets AMAZON, and offers one
 * entitled, one consumable and one subscription product. Store answers are posted to the main
 * looper, so expect idles the looper, compares the recorded callbacks in order, then clears them.
 */
package com.rennoto.plugin.iap.amazon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amazonappstore.ShadowPurchasingService;

import com.amazon.device.iap.model.ProductType;
import com.rennoto.plugin.iap.IAP;
import com.rennoto.plugin.iap.ShadowIAP;

import java.util.Arrays;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AmazonIAPImplTest {
    private ActivityController<AppActivity> activity;

    @Before
    public void setUp() {
        ShadowIAP.reset();
        ShadowIAP.targetPlatform = "AMAZON";
        ShadowIAP.products = new String[] {"remove_ads", "coin_pack", "vip"};
        ShadowPurchasingService.reset();
        ShadowPurchasingService.offer("remove_ads", "$1.99", ProductType.ENTITLED);
        ShadowPurchasingService.offer("coin_pack", "$0.99", ProductType.CONSUMABLE);
        ShadowPurchasingService.offer("vip", "$4.99", ProductType.SUBSCRIPTION);
    }

    private void launch() {
        activity = Robolectric.buildActivity(AppActivity.class).setup();
        // Every launch also calls initIAP, so each one adds an onInitialized callback.
        IAP.initIAP();
    }

    private void expect(String... callbacks) {
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(callbacks), ShadowIAP.callbacks);
        ShadowIAP.callbacks.clear();
    }

    @Test
    public void initIAP() {
        launch();
        expect("onInitialized true");

        // A null user makes getUserData fail, which the client reports as onInitialized false.
        ShadowPurchasingService.userId = null;
        launch();
        expect("onInitialized false");
    }

    @Test
    public void requestProducts() {
        launch();
        IAP.requestProducts();
        // Only the entitled product is reported, although all three are offered and requested.
        expect("onInitialized true", "onRequestProductsSuccess 1: remove_ads $1.99;");

        ShadowPurchasingService.userId = null;
        // A null user also fails the product request, and the client adds the retry wording.
        IAP.requestProducts();
        expect("onRequestProductsFailure onProductDataResponse: failed, should retry request");
    }

    @Test
    public void purchase() {
        launch();
        expect("onInitialized true");

        // Without paying, the answer is FAILED, which the client reports with the same "invalid
        // product" text as the unknown sku below.
        IAP.purchase("remove_ads");
        expect("onPurchaseFailure remove_ads: invalid product");

        ShadowPurchasingService.paying = true;
        IAP.purchase("remove_ads");
        expect("onPurchaseSuccess remove_ads");
        // The consumable is bought but reported as a failure, yet both receipt-0 and receipt-1 end
        // up marked FULFILLED.
        IAP.purchase("coin_pack");
        expect("onPurchaseFailure coin_pack: not entitled product");
        assertTrue(ShadowPurchasingService.fulfilled.containsAll(Arrays.asList("receipt-0", "receipt-1")));

        // Buying the owned entitlement again gets ALREADY_PURCHASED, which is reported as success.
        IAP.purchase("remove_ads");
        expect("onPurchaseSuccess remove_ads");
        IAP.purchase("not_sold");
        expect("onPurchaseFailure not_sold: invalid product");
    }

    @Test
    public void restoreReadsEveryPage() {
        ShadowPurchasingService.paying = true;
        // With a page size of 2, the three receipts come in two pages. restore must keep
        // requesting until hasMore is false to report all three, and the consumable appears once
        // per receipt.
        ShadowPurchasingService.pageSize = 2;
        launch();
        IAP.purchase("remove_ads");
        IAP.purchase("coin_pack");
        IAP.purchase("coin_pack");
        // The purchases are answered on idle, and their callbacks are then cleared so that only
        // restore output is compared.
        shadowOf(getMainLooper()).idle();
        ShadowIAP.callbacks.clear();

        IAP.restore();
        expect("onRestoreProduct remove_ads", "onRestoreProduct coin_pack", "onRestoreProduct coin_pack",
                "onRestoreSuccess");
    }

    @Test
    public void destroy() {
        launch();
        expect("onInitialized true");
        // onDestroyed comes once from IAP.destroy and again when the activity itself is destroyed.
        IAP.destroy();
        expect("onDestroyed");
        activity.destroy();
        expect("onDestroyed");
    }
}
