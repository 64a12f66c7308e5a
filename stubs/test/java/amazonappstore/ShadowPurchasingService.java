/*
 * Stand-in for the Amazon Appstore, which is not rebuilt here: a Robolectric shadow of the SDK's
 * PurchasingService. It answers the registered listener on the main looper with the SDK's own
 * responses, built from what its caller sets: a user (null: FAILED), a catalogue, and whether it
 * sells. It sells nothing (FAILED) unless a test's own call sets paying.
 */
package amazonappstore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PurchasingService.class)
public class ShadowPurchasingService {
    public static String userId;
    public static boolean paying;
    public static int pageSize;
    public static final Map<String, Product> catalogue = new LinkedHashMap<String, Product>();
    public static final List<Receipt> receipts = new ArrayList<Receipt>();
    public static final Set<String> fulfilled = new HashSet<String>();
    private static PurchasingListener listener;
    private static int nextPage;

    public static void reset() {
        userId = "user-1";
        paying = false;
        pageSize = 10;
        catalogue.clear();
        receipts.clear();
        fulfilled.clear();
        listener = null;
        nextPage = 0;
    }

    public static void offer(String sku, String price, ProductType type) {
        catalogue.put(sku, new ProductBuilder().setSku(sku).setPrice(price).setProductType(type)
                .setTitle(sku).setDescription(sku).setSmallIconUrl("").build());
    }

    private static UserData user() {
        return new UserDataBuilder().setUserId(userId).setMarketplace("US").build();
    }

    private static void answer(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }

    @Implementation
    protected static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    @Implementation
    protected static RequestId getUserData() {
        RequestId id = new RequestId();
        UserDataResponse response = new UserDataResponseBuilder().setRequestId(id)
                .setRequestStatus(userId == null ? UserDataResponse.RequestStatus.FAILED : UserDataResponse.RequestStatus.SUCCESSFUL)
                .setUserData(userId == null ? null : user()).build();
        answer(() -> listener.onUserDataResponse(response));
        return id;
    }

    @Implementation
    protected static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        Map<String, Product> found = new HashMap<String, Product>(catalogue);
        found.keySet().retainAll(skus);
        // Only the requested SKUs found in the catalogue are returned. The real service also lists
        // the requested SKUs it cannot find in the response's unavailable SKUs, but this stub
        // never sets that list, so unknown SKUs simply do not appear.
        ProductDataResponse response = new ProductDataResponseBuilder().setRequestId(id)
                .setRequestStatus(userId == null ? ProductDataResponse.RequestStatus.FAILED : ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setProductData(found).build();
        answer(() -> listener.onProductDataResponse(response));
        return id;
    }

    @Implementation
    protected static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        PurchaseResponseBuilder response = new PurchaseResponseBuilder().setRequestId(id).setUserData(user());
        Product product = catalogue.get(sku);
        if (product == null) {
            response.setRequestStatus(PurchaseResponse.RequestStatus.INVALID_SKU);
        } else if (product.getProductType() == ProductType.ENTITLED && owns(sku)) {
            response.setRequestStatus(PurchaseResponse.RequestStatus.ALREADY_PURCHASED);
        } else if (!paying) {
            response.setRequestStatus(PurchaseResponse.RequestStatus.FAILED);
        } else {
            Receipt receipt = new ReceiptBuilder().setReceiptId("receipt-" + receipts.size()).setSku(sku)
                    .setProductType(product.getProductType()).setPurchaseDate(new Date()).build();
            receipts.add(receipt);
            response.setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setReceipt(receipt);
        }
        PurchaseResponse built = response.build();
        answer(() -> listener.onPurchaseResponse(built));
        return id;
    }

    private static boolean owns(String sku) {
        for (Receipt receipt : receipts) {
            if (receipt.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        if (reset) {
            nextPage = 0;
        }
        int end = Math.min(nextPage + pageSize, receipts.size());
        // The status here is always SUCCESSFUL, even when userId is null, while the real service
        // can answer FAILED.
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponseBuilder().setRequestId(id)
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user())
                .setReceipts(new ArrayList<Receipt>(receipts.subList(nextPage, end))).setHasMore(end < receipts.size()).build();
        nextPage = end;
        answer(() -> listener.onPurchaseUpdatesResponse(response));
        return id;
    }

    @Implementation
    protected static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            fulfilled.add(receiptId);
        }
    }
}
