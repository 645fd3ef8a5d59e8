/*
 * Kernel transaction listener for AndroidHCEService's PIN flow that turns a finished or failed
 * transaction into a launch of the result activity. Finished first-tap contexts are reported as
 * Mastercard with pin "true", and GPO contexts as Visa with pin "false"; amount and currency go
 * out as hex strings, and other context types start nothing. Failures always launch the activity
 * with result "fail". For ContactlessCard instances, the card session's own transaction context is
 * logged to the card store. isFinishSuccess is set for the service's link-loss handling.
 */
package com.beldevex.mastercard.mcbp.hce;

import android.content.Intent;

import cardsession.ContactlessCard;
import com.sybelix.core.card.TransactionContext;
import com.sybelix.core.mobilekernel.TransactionListener;
import com.sybelix.lde.TransactionLog;

final class ServiceKernelCallback
		extends TransactionListener
{

private final AndroidHCEService service;

	ServiceKernelCallback(AndroidHCEService service) {
    	this.service = service;
    }




	public final void onTransactionFinished(TransactionContext context)
	{
		// A selected card with zero payments left ends here: no activity, no log, and
		// isFinishSuccess is left unchanged.
		if(service.currentCard!=null&&service.currentCard.numberPaymentsLeft()==0) return;
		Intent intent;
		switch(context.contextType) {
			case MAGSTRIPE_FIRST_TAP:
			case MCHIP_FIRST_TAP:
				intent = new Intent(service.getApplicationContext(), service.secondTapClass);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(AndroidHCEService.ACTION_FIRST_TAP);
				// Amount and currency are hex strings taken straight from the kernel context, not
				// formatted for display.
				intent.putExtra(AndroidHCEService.PARAM_AMOUNT, context.amount.getHexString());
				intent.putExtra(AndroidHCEService.PARAM_CURRENCY, context.currencyCode.getHexString());
				if(service.currentCard!=null)intent.putExtra(AndroidHCEService.PARAM_CURRENT, service.currentCard.getDcId());
				intent.putExtra(AndroidHCEService.PARAM_PIN_VALIDATION, "true");
				// The network name is fixed by the context type here, not read from the card as in
				// the failure path.
				intent.putExtra(AndroidHCEService.PARAM_CARD_TYPE, "Mastercard");
				intent.putExtra(AndroidHCEService.PARAM_RESULT, "success");
				service.isFinishSuccess =true;
				service.startActivity(intent);
				break;
			case GET_PROCESSING_OPTION_MSD:
			case GET_PROCESSING_OPTION_QVSDC:
				intent = new Intent(service.getApplicationContext(), service.secondTapClass);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(AndroidHCEService.ACTION_FIRST_TAP);
				if(service.currentCard!=null)intent.putExtra(AndroidHCEService.PARAM_CURRENT, service.currentCard.getDcId());
				intent.putExtra(AndroidHCEService.PARAM_AMOUNT, context.amount.getHexString());
				intent.putExtra(AndroidHCEService.PARAM_CURRENCY, context.currencyCode.getHexString());
				intent.putExtra(AndroidHCEService.PARAM_PIN_VALIDATION, "false");
				intent.putExtra(AndroidHCEService.PARAM_CARD_TYPE, "Visa");
				intent.putExtra(AndroidHCEService.PARAM_RESULT, "success");
				// The log entry comes from the ContactlessCard session's flow data rather than the
				// context argument; among success paths, only this GPO case logs.
				if(service.currentCard instanceof ContactlessCard) ((ContactlessCard) service.currentCard).store.addToLog(TransactionLog.fromTransactionContext(service.currentCard.getDcId(),((ContactlessCard) service.currentCard).session.flow.getTransactionData().transactionContext,false,false));
				service.isFinishSuccess = true;
				service.startActivity(intent);
				break;
			default:
				break;
		}
	}

	public final void onTransactionFailed(TransactionContext context)
	{
		// For ContactlessCard instances, the session's transaction context is logged before
		// notifying; the failure intent carries no amount, currency or pin extra.
		if(service.currentCard instanceof ContactlessCard)  ((ContactlessCard) service.currentCard).store.addToLog(TransactionLog.fromTransactionContext(service.currentCard.getDcId(),((ContactlessCard) service.currentCard).session.flow.getTransactionData().transactionContext,false,false));
		Intent intent = new Intent(service.getApplicationContext(), service.secondTapClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(AndroidHCEService.ACTION_FIRST_TAP);
		if(service.currentCard!=null) {
			intent.putExtra(AndroidHCEService.PARAM_CURRENT, service.currentCard.getDcId());
			intent.putExtra(AndroidHCEService.PARAM_CARD_TYPE, service.currentCard.getPublicNetwork().toString());
		}
		intent.putExtra(AndroidHCEService.PARAM_RESULT, "fail");
		// Lets processOnDeactivated close the card if the link is lost afterwards.
		service.isFinishSuccess = false;
		service.startActivity(intent);
	}

	/**
	 * Empty: readiness is not reported in this flow.
	 */
	public final void onContactlessReady()
	{
	}
}
