// Stand-in for the payment service that recharges go through; it can't be had here, so every payment answers unpaid.
package billing;

import android.app.Activity;

public class Billing {
	/** Asks the payment service to take amount (yuan); true only when it was paid. */
	public static boolean pay(Activity activity, String amount) {
		return false;
	}
}
