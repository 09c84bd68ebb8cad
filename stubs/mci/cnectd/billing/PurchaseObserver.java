// Stands in for PurchaseObserver of Google Play in-app billing v2 (the Market Billing sample's classes), as
// PurchaseLicensePage uses it: ResponseHandler delivers every answer on the observer's Handler.
package mci.cnectd.billing;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {
	final Handler mHandler;

	/**
	 * The activity is dropped; the sample keeps it to start the market's buy page.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
}
