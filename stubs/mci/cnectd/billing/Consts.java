// Stands in for Consts of Google Play in-app billing v2 (the Market Billing sample's classes), as
// PurchaseLicensePage uses it.
package mci.cnectd.billing;

public class Consts {
	/**
	 * The sample's PurchaseState also has CANCELED and REFUNDED.
	 */
	public enum PurchaseState {
		PURCHASED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}
}
