/*
 * Drives Google Play Billing for in-app products and relays every outcome to an IIAPHandler. init
 * must connect the BillingClient first. requestProducts then caches each returned SkuDetails by
 * id, and purchase launches a flow only for an id in that cache. The library answers flows through
 * onPurchasesUpdated, which grants verified purchases and uses purchaseProductId to name the
 * product in the other cases. grant is shared by purchase updates and restore: it checks the
 * purchase state and an RSA signature made with the base64 public key, then acknowledges purchases
 * not yet acknowledged.
 */
package com.rennoto.plugin.iap.android;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.rennoto.plugin.iap.IIAP;
import com.rennoto.plugin.iap.IIAPHandler;
import com.rennoto.plugin.iap.Product;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidIAPImpl implements IIAP, PurchasesUpdatedListener {
    private static final String TAG = "AndroidIAPImpl";
    private final Context _context;
    private final String _publicKey;
    private final BillingClient _billingClient;
    /**
     * Filled only by requestProducts. Entries are overwritten per sku and never removed, so
     * purchase fails with "invalid product" until products have been requested.
     */
    private final Map<String, SkuDetails> _skuDetails = new HashMap<String, SkuDetails>();
    /**
     * Product of the flow in progress. It is read by the already-owned, cancel and error branches
     * of onPurchasesUpdated, which do not look at the purchase list, and is reset after each
     * update.
     */
    private String purchaseProductId;
    private IIAPHandler _iapHandler;

    public AndroidIAPImpl(Context ctx, String publicKey, IIAPHandler handler) {
        _context = ctx;
        _publicKey = publicKey;
        _iapHandler = handler;
        // Registering this object as the listener sends every purchase result to
        // onPurchasesUpdated. The library refuses to build a client unless pending purchases are
        // enabled; such purchases are then refused by grant, because they are not PURCHASED.
        _billingClient = BillingClient.newBuilder(ctx).setListener(this).enablePendingPurchases().build();
    }

    @Override
    public void init() {
        Log.d(TAG, "init");
        _billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Only response code OK counts as initialized. A later disconnect is only logged
                // and no reconnection is tried.
                _iapHandler.onInitialized(result.getResponseCode() == BillingClient.BillingResponseCode.OK);
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    @Override
    public void requestProducts(String[] prodIds) {
        Log.d(TAG, "requestProducts");
        // Only INAPP products are queried. Ids the store does not know are simply missing from
        // details: in the Android tests, three ids give a two-product success.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Arrays.asList(prodIds)).setType(BillingClient.SkuType.INAPP).build();
        _billingClient.querySkuDetailsAsync(params, (result, details) -> {
            // A null list counts as failure even when the code is OK; the library's debug message
            // becomes the failure text.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null) {
                _iapHandler.onRequestProductsFailure(result.getDebugMessage());
                return;
            }
            // The array follows details in order and size. Two known skus give two Products, and
            // each SkuDetails is cached so that purchase can launch it.
            Product[] products = new Product[details.size()];
            for (int i = 0; i < products.length; i++) {
                SkuDetails detail = details.get(i);
                _skuDetails.put(detail.getSku(), detail);
                products[i] = new Product(detail.getSku(), detail.getPrice());
            }
            _iapHandler.onRequestProductsSuccess(products);
        });
    }

    @Override
    public void purchase(String prodId) {
        Log.d(TAG, "purchase(" + prodId + ")");
        // The cache lookup is the only check; an id never returned by requestProducts fails at
        // once without a store call.
        SkuDetails details = _skuDetails.get(prodId);
        if (details == null) {
            _iapHandler.onPurchaseFailure(prodId, "invalid product");
            return;
        }
        // This is set before launching so the update can name the product. A second purchase
        // before the first update replaces it.
        purchaseProductId = prodId;
        // Every result, also a failure to launch, comes back through onPurchasesUpdated.
        _billingClient.launchBillingFlow((Activity) _context, BillingFlowParams.newBuilder().setSkuDetails(details).build());
    }

    @Override
    public void restore() {
        Log.d(TAG, "restore");
        // Each owned INAPP purchase that passes grant reports every sku it holds. Purchases that
        // fail the state or signature check are skipped without a callback. onRestoreSuccess
        // follows even when nothing was restored.
        _billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                _iapHandler.onRestoreFailure(result.getDebugMessage());
                return;
            }
            for (Purchase purchase : purchases) {
                if (grant(purchase)) {
                    for (String sku : purchase.getSkus()) {
                        _iapHandler.onRestoreProduct(sku);
                    }
                }
            }
            _iapHandler.onRestoreSuccess();
        });
    }

    @Override
    public void destroy() {
        // The handler is told at once, without waiting on the library; init is needed again before
        // further calls.
        _billingClient.endConnection();
        _iapHandler.onDestroyed();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        final int code = result.getResponseCode();
        // Each purchase is granted once, and the verdict applies to all its skus. A purchase
        // holding two skus that fails verification therefore gives two failure callbacks.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                final boolean granted = grant(purchase);
                for (String sku : purchase.getSkus()) {
                    if (granted) {
                        _iapHandler.onPurchaseSuccess(new Product(sku, ""));
                    } else {
                        _iapHandler.onPurchaseFailure(sku, "purchase not verified");
                    }
                }
            }
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // An already-owned product counts as success. The purchase list is not read here, so
            // the product is the one remembered by purchase, with an empty price.
            _iapHandler.onPurchaseSuccess(new Product(purchaseProductId, ""));
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            _iapHandler.onPurchaseCanceled(purchaseProductId);
        } else {
            // Any other code, including OK with a null list, reports failure for the remembered
            // product with the debug message.
            _iapHandler.onPurchaseFailure(purchaseProductId, result.getDebugMessage());
        }
        // Cleared after every update, so an update with no preceding purchase call names a null
        // product in these branches.
        purchaseProductId = null;
    }

    /* Only a paid purchase signed with the application's key counts; it is then acknowledged. */
    private boolean grant(Purchase purchase) {
        // Pending and other non-purchased states fail before any signature work.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                || !verify(purchase.getOriginalJson(), purchase.getSignature())) {
            return false;
        }
        if (!purchase.isAcknowledged()) {
            // Acknowledgement runs asynchronously and its result is only logged. grant returns
            // true without waiting, so a failed acknowledgement is still reported as success.
            _billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build(),
                    ack -> Log.d(TAG, "acknowledgePurchase: " + ack.getResponseCode()));
        }
        return true;
    }

    /**
     * Checks a SHA1withRSA signature over the UTF-8 bytes of the original JSON, using the
     * X.509-encoded key decoded from base64. Any exception, such as a malformed key or signature,
     * gives false instead of propagating.
     */
    private boolean verify(String json, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(_publicKey, Base64.DEFAULT))));
            sig.update(json.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.d(TAG, "signature check failed: " + e);
            return false;
        }
    }
}
