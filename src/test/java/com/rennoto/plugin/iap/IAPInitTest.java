/*
 * Robolectric tests of how launching AppActivity sets up the static IAP client. ShadowIAP supplies
 * the platform name and records the callbacks; it is reset before each test so that settings from
 * one test do not leak into the next. One test checks that the default platform yields
 * AndroidIAPImpl and that AMAZON yields AmazonIAPImpl. The other checks that an activity that is
 * not the task root neither replaces the client nor reports onDestroyed.
 */
package com.rennoto.plugin.iap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.rennoto.plugin.iap.amazon.AmazonIAPImpl;
import com.rennoto.plugin.iap.android.AndroidIAPImpl;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IAPInitTest {

    @Before
    public void setUp() {
        ShadowIAP.reset();
    }

    @Test
    public void launchCreatesTheStoreClientTheNativeSideNames() {
        Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(IAP._sClient instanceof AndroidIAPImpl);

        // The platform is read during launch, so a second activity is built to pick it up.
        ShadowIAP.targetPlatform = "AMAZON";
        Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(IAP._sClient instanceof AmazonIAPImpl);
    }

    @Test
    public void launchThatIsNotTheTaskRootLeavesIAPAlone() {
        Robolectric.buildActivity(AppActivity.class).setup();
        IIAP client = IAP._sClient;
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class);
        // This must be set before setup, because the client is chosen while the activity is
        // created.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.setup();
        assertSame(client, IAP._sClient);
        controller.destroy();
        assertFalse(ShadowIAP.callbacks.contains("onDestroyed"));
    }
}
