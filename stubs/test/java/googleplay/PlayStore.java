/*
 * Stand-in for Google Play's billing service, which is not rebuilt here: a BillingClient that does
 * the store's part for a catalogue (product id, price) that its caller sets. It sells nothing
 * (USER_CANCELED) unless a test's own call sets paying; what it sells it signs with SHA1withRSA
 * under its own key pair, whose public key it offers base64-encoded.
 */
package googleplay;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Unlike Google Play, which answers later and off the calling thread, this stub calls every
 * listener before the call returns.
 */
public class PlayStore extends BillingClient {
    public static final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    public static final List<Purchase> sold = new ArrayList<Purchase>();
    public static boolean available;
    public static boolean paying;
    public static PlayStore last;
    private static KeyPair keys;

    private final PurchasesUpdatedListener listener;
    private boolean connected;

    PlayStore(PurchasesUpdatedListener listener) {
        this.listener = listener;
        last = this;
    }

    public static void reset() {
        catalogue.clear();
        sold.clear();
        available = true;
        paying = false;
        last = null;
    }

    public static String publicKey() throws Exception {
        if (keys == null) {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    private static Purchase signed(String json) {
        try {
            publicKey();
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(json.getBytes("UTF-8"));
            return new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        connected = available;
        stateListener.onBillingSetupFinished(available ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }

    @Override
    public boolean isReady() {
        return connected;
    }

    @Override
    public void endConnection() {
        connected = false;
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!connected) {
            responseListener.onSkuDetailsResponse(disconnected(), null);
            return;
        }
        List<SkuDetails> details = new ArrayList<SkuDetails>();
        try {
            for (Map.Entry<String, String> product : catalogue.entrySet()) {
                if (params.getSkusList().contains(product.getKey())) {
                    details.add(new SkuDetails(new JSONObject(Map.of("productId", product.getKey(),
                            "type", params.getSkuType(), "price", product.getValue())).toString()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult answer;
        List<Purchase> bought = null;
        // zzj() is the obfuscated getter of the SkuDetails that the flow was built with.
        String sku = params.zzj().get(0).getSku();
        if (!connected) {
            answer = disconnected();
        } else if (!catalogue.containsKey(sku)) {
            answer = result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.");
        } else if (owned(sku) != null) {
            answer = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
        } else if (!paying) {
            answer = result(BillingResponseCode.USER_CANCELED, "User canceled.");
        } else {
            sold.add(signed(new JSONObject(Map.of("orderId", "GPA." + sold.size(), "productId", sku,
                    "purchaseToken", "token-" + sku, "purchaseState", 0, "acknowledged", false)).toString()));
            bought = Collections.singletonList(owned(sku));
            answer = result(BillingResponseCode.OK, "");
        }
        listener.onPurchasesUpdated(answer, bought);
        return answer;
    }

    private static Purchase owned(String sku) {
        for (Purchase purchase : sold) {
            if (purchase.getSkus().contains(sku)) {
                return purchase;
            }
        }
        return null;
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        if (!connected) {
            ackListener.onAcknowledgePurchaseResponse(disconnected());
            return;
        }
        for (int i = 0; i < sold.size(); i++) {
            if (sold.get(i).getPurchaseToken().equals(params.getPurchaseToken())) {
                sold.set(i, signed(sold.get(i).getOriginalJson().replace("\"acknowledged\":false", "\"acknowledged\":true")));
            }
        }
        ackListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        // skuType is ignored here, so every sale comes back whatever type is asked for, whereas
        // Google Play returns only purchases of the requested type.
        responseListener.onQueryPurchasesResponse(connected ? result(BillingResponseCode.OK, "") : disconnected(),
                connected ? new ArrayList<Purchase>(sold) : new ArrayList<Purchase>());
    }

    @Override
    public int getConnectionState() {
        return connected ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Gives null here, where Google Play always gives a BillingResult.
        return null;
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // Gives null here, unlike Google Play, which returns a PurchasesResult.
        return null;
    }

    /**
     * This stub consumes nothing and never calls consumeListener, whereas Google Play answers each
     * consume request through that listener.
     */
    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
            PriceChangeConfirmationListener changeListener) {
    }

    /**
     * This stub never calls historyListener, whereas Google Play answers each history request
     * through it.
     */
    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
    }
}
