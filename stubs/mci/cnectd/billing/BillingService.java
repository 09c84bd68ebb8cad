// Stands in for BillingService of Google Play in-app billing v2 (the Market Billing sample's classes), as
// PurchaseLicensePage uses it. It answers unpaid: billing is reported supported, and every purchase request
// ends in RESULT_USER_CANCELED with no purchase state change.
package mci.cnectd.billing;

import android.content.Context;

/**
 * A plain class here; the sample's is an Android Service that binds to the market.
 */
public class BillingService {
	public static class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public static class RestoreTransactions {
	}

	/**
	 * No market service is bound, so the context is not needed.
	 */
	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId), Consts.ResponseCode.RESULT_USER_CANCELED);
		return true;
	}

	public void unbind() {
	}
}
