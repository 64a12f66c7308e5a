/*
 * Callbacks through which a store client reports each outcome. Per-product calls carry the product
 * id, and failures carry a message, which may be the store's own debug text.
 */
package com.rennoto.plugin.iap;

public interface IIAPHandler {
    void onInitialized(boolean success);

    void onDestroyed();

    void onPurchaseSuccess(Product product);

    void onPurchaseFailure(String productId, String msg);

    void onPurchaseCanceled(String productId);

    void onRestoreProduct(String productId);

    void onRestoreSuccess();

    void onRestoreFailure(String msg);

    void onRequestProductsSuccess(Product[] prods);

    void onRequestProductsFailure(String msg);
}
