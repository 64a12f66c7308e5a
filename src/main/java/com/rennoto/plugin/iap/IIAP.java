/*
 * Store-neutral purchase operations; AndroidIAPImpl implements them and reports outcomes to an
 * IIAPHandler.
 */
package com.rennoto.plugin.iap;

public interface IIAP {
    void init();

    void requestProducts(String[] prodIds);

    void purchase(String prodId);

    void restore();

    void destroy();
}
