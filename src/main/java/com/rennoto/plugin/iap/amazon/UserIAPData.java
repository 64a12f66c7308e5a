/*
 * Keeps an Amazon user id and marketplace given at construction, neither changeable afterward;
 * only the user id can be read back.
 */
package com.rennoto.plugin.iap.amazon;

public class UserIAPData {
    private final String amazonUserId;
    private final String amazonMarketplace;

    public UserIAPData(String amazonUserId, String amazonMarketplace) {
        this.amazonUserId = amazonUserId;
        this.amazonMarketplace = amazonMarketplace;
    }

    public String getAmazonUserId() {
        return amazonUserId;
    }
}
