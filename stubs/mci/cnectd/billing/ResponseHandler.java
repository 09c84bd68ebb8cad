// Stands in for ResponseHandler of Google Play in-app billing v2 (the Market Billing sample's classes), as
// PurchaseLicensePage uses it: it hands BillingService's answers to the registered observer on the
// observer's Handler.
package mci.cnectd.billing;

public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	static synchronized void checkBillingSupportedResponse(final boolean supported) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.mHandler.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	static synchronized void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.mHandler.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	/**
	 * For tests only (nothing in the app calls it): delivers a purchase state change to the registered
	 * observer, as the market would after a purchase.
	 */
	public static synchronized void purchaseResponse(final Consts.PurchaseState purchaseState, final String productId, final int quantity, final long purchaseTime, final String developerPayload) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			// Posted as given; the sample first records the purchase in PurchaseDatabase and takes
			// the quantity from it.
			observer.mHandler.post(new Runnable() {
				public void run() {
					observer.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
				}
			});
		}
	}
}
