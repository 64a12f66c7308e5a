/*
 * Implements the store client on Amazon's PurchasingService, whose calls return at once and answer
 * later through the PurchasingListener methods of this same object. init registers the listener
 * and asks for user data; the response goes to setAmazonUserId, which reports onInitialized when a
 * user is first seen, changes, or cannot be fetched. Product, restore and purchase responses are
 * turned into IIAPHandler calls, and only ENTITLED products count as owned. purchaseProductId
 * remembers the SKU of the last purchase request, because responses other than SUCCESSFUL carry no
 * receipt to name the product.
 */
package com.rennoto.plugin.iap.amazon;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.rennoto.plugin.iap.IIAP;
import com.rennoto.plugin.iap.IIAPHandler;
import com.rennoto.plugin.iap.Product;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AmazonIAPImpl implements IIAP, PurchasingListener {
    private static final String TAG = "AmazonIAPImpl";
    /**
     * Its application context is what the listener is registered with.
     */
    private final Context _context;
    /**
     * Null until user data arrives; replaced when a different user id shows up and set back to
     * null when user data cannot be fetched.
     */
    private UserIAPData _userIAPData;
    /**
     * Holds one pending SKU; calling purchase again before the response arrives overwrites it.
     */
    private String purchaseProductId;
    private IIAPHandler _iapHandler;

    public AmazonIAPImpl(Context ctx, IIAPHandler handler) {
        _context = ctx;
        _iapHandler = handler;
    }

    @Override
    public void init() {
        Log.d(TAG, "init");
        // The listener must be registered before getUserData, or that response would have no
        // receiver.
        PurchasingService.registerListener(_context.getApplicationContext(), this);
        // The answer arrives in onUserDataResponse.
        PurchasingService.getUserData();
    }

    @Override
    public void requestProducts(String[] prodIds) {
        Log.d(TAG, "requestProducts");
        // The HashSet removes duplicate ids, so {"a", "a", "b"} is sent as two SKUs.
        final Set<String> skus = new HashSet<String>(Arrays.asList(prodIds));
        PurchasingService.getProductData(skus);
    }

    @Override
    public void purchase(String prodId) {
        Log.d(TAG, "purchase(" + prodId + ")");
        // Stored before the request so that onPurchaseResponse can name the product when the
        // response has no receipt.
        purchaseProductId = prodId;
        PurchasingService.purchase(prodId);
    }

    @Override
    public void restore() {
        Log.d(TAG, "restore");
        // true asks for the full purchase history from the start; later pages are fetched with
        // false in onPurchaseUpdatesResponse.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void destroy() {
        // PurchasingService is not called here; the handler is only told that the client is
        // destroyed.
        _iapHandler.onDestroyed();
    }

    /**
     * A null userId clears stored data and reports failure. The first known user is stored and
     * reported as success. A different user replaces it and reports success again. The same user
     * does nothing, so calls made from purchase and restore responses do not report initialization
     * again.
     */
    public void setAmazonUserId(final String userId, final String marketplace) {
        if (userId == null) {
            if (_userIAPData != null) {
                _userIAPData = null;
            }
            _iapHandler.onInitialized(false);
            return;
        }

        /* This is the first initialization of this receiver. */
        if (_userIAPData == null) {
            /* Create and initialize a new instance of the UserIAPData class. */
            _userIAPData = new UserIAPData(userId, marketplace);
            _iapHandler.onInitialized(true);
            return;
        }

        /* This is not the first initialization, and this is a new Amazon user. */
        if (!userId.equals(_userIAPData.getAmazonUserId())) {
            _userIAPData = new UserIAPData(userId, marketplace);
            _iapHandler.onInitialized(true);
        }
    }

    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        Log.d(TAG, "onGetUserDataResponse: requestId (" + response.getRequestId() + ") userIdRequestStatus: "
                + response.getRequestStatus() + ")");
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        // The switch has no default, so a status not listed here makes no handler call.
        switch (status) {
        case SUCCESSFUL:
            Log.d(TAG, "onUserDataResponse: get user id (" + response.getUserData().getUserId() + ", marketplace ("
                    + response.getUserData().getMarketplace() + ") ");
            setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
            break;

        case FAILED:
        case NOT_SUPPORTED:
            Log.d(TAG, "onUserDataResponse failed, status code is " + status);
            setAmazonUserId(null, null);
            break;
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

        switch (status) {
        case SUCCESSFUL:
            Log.d(TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");
            // Sized for every returned product. For example, with three products of which two are
            // ENTITLED, i ends at 2 and the copy below has length 2.
            Product[] products = new Product[response.getProductData().size()];
            int i = 0;
            for (final com.amazon.device.iap.model.Product product : response.getProductData().values()) {
                Log.i(TAG, "Adding sku: " + product);
                ProductType productType = product.getProductType();
                // Consumables and subscriptions are left out of the result.
                if (productType == ProductType.ENTITLED) {
                    products[i] = new Product(product.getSku(), product.getPrice());
                    i++;
                }
            }
            // Only entitled products were filled in; drop the unused slots.
            _iapHandler.onRequestProductsSuccess(Arrays.copyOf(products, i));
            break;
        case FAILED:
        case NOT_SUPPORTED:
            Log.d(TAG, "onProductDataResponse: failed, should retry request");
            _iapHandler.onRequestProductsFailure("onProductDataResponse: failed, should retry request");
            break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        Log.d(TAG, "onPurchaseUpdatesResponse: requestId (" + response.getRequestId() + ") purchaseUpdatesResponseStatus ("
                + response.getRequestStatus() + ") userId (" + response.getUserData().getUserId() + ")");
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
        case SUCCESSFUL:
            Log.d(TAG, "onProductDataResponse: successfully");
            // Refreshes the user data, which reports onInitialized again only if the user id
            // changed.
            setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
            
            for (final Receipt receipt : response.getReceipts()) {
                Log.d(TAG, "onProductDataResponse: purchased: " + receipt.getSku());
                // Each receipt on this page is reported as restored before the completion signal.
                _iapHandler.onRestoreProduct(receipt.getSku());
            }
            // Results come in pages: while hasMore is true the next page is requested, and
            // onRestoreSuccess fires only after the last page.
            if (response.hasMore()) {
                PurchasingService.getPurchaseUpdates(false);
            } else {
                _iapHandler.onRestoreSuccess();
            }
            break;
        // These statuses only log; no handler method is called.
        case FAILED:
        case NOT_SUPPORTED:
            Log.d(TAG, "onProductDataResponse: failed, should retry request");
            break;
        }

    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
       
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        Log.d(TAG, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status
                + ")");

        switch (status) {
        case SUCCESSFUL:
            // Refreshes the user data, as in the restore path.
            setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
            final Receipt receipt = response.getReceipt();
            Log.d(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());
            ProductType productType = receipt.getProductType();
            // An ENTITLED receipt is reported as a success with an empty price; any other product
            // type is reported as a failure.
            if(productType == productType.ENTITLED) {
            	_iapHandler.onPurchaseSuccess(new com.rennoto.plugin.iap.Product(receipt.getSku(),""));
            } else
            	_iapHandler.onPurchaseFailure(receipt.getSku(),"not entitled product");
            // Fulfillment is reported as FULFILLED for every successful receipt, including the
            // ones reported as failures above.
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            break;
        /* The purchase was already processed; report the pending product as purchased. */
        case ALREADY_PURCHASED:
            Log.i(TAG,"onPurchaseResponse: already purchased, you should verify the entitlement purchase on your side and make sure the purchase was granted to customer");
            // There is no receipt here, so the product comes from the remembered SKU, which is
            // null if no purchase call came before.
            _iapHandler.onPurchaseSuccess(new com.rennoto.plugin.iap.Product(purchaseProductId,""));
            break;
        case INVALID_SKU:
            Log.d(TAG, "onPurchaseResponse: invalid SKU: "+ purchaseProductId +"!  onProductDataResponse should have disabled buy button already.");
            _iapHandler.onPurchaseFailure(purchaseProductId, "invalid product");
            break;
        case FAILED:
        case NOT_SUPPORTED:
            Log.d(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
            _iapHandler.onPurchaseFailure(purchaseProductId, "invalid product");
            break;
        }       
        // Cleared after every status so a later response cannot reuse a stale SKU.
        purchaseProductId = null;
    }

    /* Receipt verification stub; accepts every receipt. */
    private boolean verifyReceiptFromYourService(final String userId, final UserData userData) {
        return true;
    }

}
