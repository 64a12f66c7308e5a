/*
 * Immutable pair of product id and display price. AndroidIAPImpl passes an empty price for
 * purchase results.
 */
package com.rennoto.plugin.iap;

public class Product {
    private final String id;
    private final String price;

    public Product(String id, String price) {
        this.id = id;
        this.price = price;
    }

    public String getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }
}
