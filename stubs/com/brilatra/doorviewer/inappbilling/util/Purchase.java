// Stand-in for the in-app billing service's purchase: the SKU that was bought.
package com.brilatra.doorviewer.inappbilling.util;

public class Purchase {

	private String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
