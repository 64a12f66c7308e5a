/*
 * Robolectric tests of AndroidIAPImpl through the static IAP entry points, run against PlayStore,
 * whose catalogue, paying flag and key the tests set. Unlike the Amazon tests, expect does not
 * idle the looper: each check requires the callbacks to be recorded by the time the IAP call
 * returns.
 */
package com.rennoto.plugin.iap.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.rennoto.plugin.iap.IAP;
import com.rennoto.plugin.iap.ShadowIAP;

import googleplay.PlayStore;

import java.security.KeyPairGenerator;
import java.util.Arrays;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndroidIAPImplTest {
    private ActivityController<AppActivity> activity;

    @Before
    public void setUp() throws Exception {
        ShadowIAP.reset();
        PlayStore.reset();
        PlayStore.catalogue.put("remove_ads", "$1.99");
        PlayStore.catalogue.put("coin_pack", "$0.99");
        // not_sold is requested but is not in the catalogue. The success below therefore lists two
        // products, and buying not_sold fails as invalid.
        ShadowIAP.products = new String[] {"remove_ads", "coin_pack", "not_sold"};
        // The handler checks signatures with PlayStore's own key, so its purchases verify; one
        // test swaps the key.
        ShadowIAP.publicKey = PlayStore.publicKey();
    }

    private void launch() {
        activity = Robolectric.buildActivity(AppActivity.class).setup();
    }

    private void expect(String... callbacks) {
        assertEquals(Arrays.asList(callbacks), ShadowIAP.callbacks);
        ShadowIAP.callbacks.clear();
    }

    @Test
    public void initIAP() {
        launch();
        IAP.initIAP();
        expect("onInitialized true");

        PlayStore.available = false;
        launch();
        IAP.initIAP();
        expect("onInitialized false");
    }

    @Test
    public void requestProducts() {
        launch();
        IAP.requestProducts();
        // Before initIAP the client is not connected, and the library's message becomes the
        // failure text.
        expect("onRequestProductsFailure Service connection is disconnected.");

        IAP.initIAP();
        IAP.requestProducts();
        expect("onInitialized true", "onRequestProductsSuccess 2: remove_ads $1.99; coin_pack $0.99;");
    }

    @Test
    public void purchase() {
        launch();
        IAP.initIAP();
        IAP.requestProducts();
        ShadowIAP.callbacks.clear();

        IAP.purchase("remove_ads");
        // Without paying, the result is USER_CANCELED, the only code reported as a cancel, named
        // by the remembered id.
        expect("onPurchaseCanceled remove_ads");

        PlayStore.paying = true;
        IAP.purchase("remove_ads");
        expect("onPurchaseSuccess remove_ads");
        // The granted purchase has been acknowledged through grant.
        assertTrue(PlayStore.sold.get(0).isAcknowledged());

        IAP.purchase("remove_ads");
        // Buying the owned product again also reports success.
        expect("onPurchaseSuccess remove_ads");

        IAP.purchase("not_sold");
        expect("onPurchaseFailure not_sold: invalid product");
    }

    @Test
    public void purchaseSignedUnderAnotherKeyIsRefused() throws Exception {
        // A freshly generated key did not sign PlayStore's purchases. verify fails, so grant
        // refuses the purchase and never acknowledges it.
        ShadowIAP.publicKey = Base64.encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.DEFAULT);
        PlayStore.paying = true;
        launch();
        IAP.initIAP();
        IAP.requestProducts();
        ShadowIAP.callbacks.clear();

        IAP.purchase("coin_pack");
        expect("onPurchaseFailure coin_pack: purchase not verified");
        assertFalse(PlayStore.sold.get(0).isAcknowledged());
    }

    @Test
    public void restore() {
        launch();
        IAP.restore();
        // Before initIAP restore fails with the disconnected message. After two purchases, each
        // sku is restored once before onRestoreSuccess.
        expect("onRestoreFailure Service connection is disconnected.");

        PlayStore.paying = true;
        IAP.initIAP();
        IAP.requestProducts();
        IAP.purchase("remove_ads");
        IAP.purchase("coin_pack");
        ShadowIAP.callbacks.clear();
        IAP.restore();
        expect("onRestoreProduct remove_ads", "onRestoreProduct coin_pack", "onRestoreSuccess");
    }

    @Test
    public void destroy() {
        launch();
        IAP.initIAP();
        IAP.destroy();
        // destroy ends the connection, so the latest billing client is no longer ready; destroying
        // the activity does the same.
        assertFalse(PlayStore.last.isReady());
        expect("onInitialized true", "onDestroyed");

        launch();
        IAP.initIAP();
        activity.destroy();
        assertFalse(PlayStore.last.isReady());
        expect("onInitialized true", "onDestroyed");
    }
}
