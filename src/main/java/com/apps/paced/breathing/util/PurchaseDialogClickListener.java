/*
 * When the upgrade dialog is confirmed, collects the skus of purchaseables that are selected but
 * not yet purchased. It then starts a PurchaseFlowTask with that list, the dialog and the result
 * handler. The task is started even when the list is empty.
 */
package com.apps.paced.breathing.util;

import android.content.DialogInterface;

import com.apps.paced.breathing.billing.PurchaseFlowTask;
import com.apps.paced.breathing.billing.PurchaseResultHandler;
import com.apps.paced.breathing.billing.Purchasable;

import java.util.ArrayList;

final class PurchaseDialogClickListener implements DialogInterface.OnClickListener {
	private Purchasable[] purchaseables;
	private PurchaseResultHandler callback;
	
	PurchaseDialogClickListener(Purchasable[] products, PurchaseResultHandler callback) {
		purchaseables = products;
		this.callback = callback;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		ArrayList<String> checkedPurchaseables = new ArrayList<String>();
		
		for (Purchasable p : purchaseables) {
			if (p.isSelected() && !p.isPurchased()) {
				checkedPurchaseables.add(p.getSku());
			}
		}
		
		new PurchaseFlowTask(callback, dialog, checkedPurchaseables)
				.execute();
	}
}
