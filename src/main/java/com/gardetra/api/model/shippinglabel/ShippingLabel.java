/*
 * Pairs a from address and a to address, with no accessors.
 */
package com.gardetra.api.model.shippinglabel;

public class ShippingLabel {
    private ShippingAddress fromAddress;
    private ShippingAddress toAddress;
}
