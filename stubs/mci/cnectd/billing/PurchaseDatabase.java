// Stands in for PurchaseDatabase of Google Play in-app billing v2 (the Market Billing sample's classes), as
// PurchaseLicensePage uses it: the stand-in records no purchases, so there is nothing to store.
package mci.cnectd.billing;

import android.content.Context;

public class PurchaseDatabase {
	/**
	 * Ignores the context; the sample's constructor opens a SQLite database with it.
	 */
	public PurchaseDatabase(Context context) {
	}
}
