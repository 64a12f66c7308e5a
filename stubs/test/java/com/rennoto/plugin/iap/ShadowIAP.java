/*
 * Stand-in for the game's C++ half of IAP: a Robolectric shadow of IAP's native methods. The
 * getters answer what its caller sets; every callback is kept, in order, as one line of text.
 */
package com.rennoto.plugin.iap;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IAP.class)
public class ShadowIAP {
    public static String targetPlatform;
    public static String[] products;
    public static String publicKey;
    public static final List<String> callbacks = new ArrayList<String>();

    public static void reset() {
        targetPlatform = "ANDROID";
        products = new String[0];
        publicKey = null;
        callbacks.clear();
    }

    @Implementation
    protected static String getTargetPlatform() {
        return targetPlatform;
    }

    @Implementation
    protected static String[] getProducts() {
        return products;
    }

    @Implementation
    protected static String getApplicationPublicKey() {
        return publicKey;
    }

    @Implementation
    protected static void onInitialized(boolean success) {
        callbacks.add("onInitialized " + success);
    }

    @Implementation
    protected static void onDestroyed() {
        callbacks.add("onDestroyed");
    }

    @Implementation
    protected static void onPurchaseSuccess(Product product) {
        callbacks.add("onPurchaseSuccess " + describe(product));
    }

    @Implementation
    protected static void onPurchaseFailure(String productId, String msg) {
        callbacks.add("onPurchaseFailure " + productId + ": " + msg);
    }

    @Implementation
    protected static void onPurchaseCanceled(String productId) {
        callbacks.add("onPurchaseCanceled " + productId);
    }

    @Implementation
    protected static void onRestoreProduct(String productId) {
        callbacks.add("onRestoreProduct " + productId);
    }

    @Implementation
    protected static void onRestoreSuccess() {
        callbacks.add("onRestoreSuccess");
    }

    @Implementation
    protected static void onRestoreFailure(String msg) {
        callbacks.add("onRestoreFailure " + msg);
    }

    @Implementation
    protected static void onRequestProductsSuccess(int size, Product[] prods) {
        StringBuilder line = new StringBuilder("onRequestProductsSuccess " + size + ":");
        for (Product product : prods) {
            line.append(' ').append(describe(product)).append(';');
        }
        callbacks.add(line.toString());
    }

    @Implementation
    protected static void onRequestProductsFailure(String msg) {
        callbacks.add("onRequestProductsFailure " + msg);
    }

    private static String describe(Product product) {
        return (product.getId() + " " + product.getPrice()).trim();
    }
}
