/*
 * Turns kernel transaction outcomes for a card session into storage updates and card listener
 * events. Each outcome writes a TransactionLog to the session card's lde store and notifies
 * session.card.cardListener. It then calls CardTransactionHelper.finishTransaction on the card.
 */
package com.beldevex.mastercard.mcbp.core.mcbpcards;

import com.beldevex.mastercard.mcbp.userinterface.UIMCBPHelper;
import com.sybelix.core.card.ContextType;
import com.sybelix.core.card.TransactionContext;
import com.sybelix.core.mobilekernel.TransactionListener;
import com.sybelix.lde.TransactionLog;
import app.core.DateUtil;

final class KernelTransactionCallback
		extends TransactionListener
{

	final TransactionSession session;

	KernelTransactionCallback(TransactionSession session)
	{
		this.session = session;
	}

	public final void onTransactionFinished(TransactionContext context)
	{
		// Only the finished path marks the credential as used; onTransactionFailed logs the
		// transaction without marking it.
		session.card.lde.markCredentialUsed(session.card.getDcId(), session.credentials.getId());
		session.card.lde.addToLog(TransactionLog.fromTransactionContext(session.card.getDcId(), context, false, false));
		// Unsupported transit and conflicting contexts are still logged and their credential
		// consumed, but they are reported as aborts rather than completions.
		if(context.contextType == ContextType.UNSUPPORTED_TRANSIT || context.contextType == ContextType.CONTEXT_CONFLICT)
		{
			session.card.cardListener.onTransactionAbort(UIMCBPHelper.getDisplayableTransactionInformation(context));
		} else
		{
			session.card.cardListener.onTransactionCompleted(UIMCBPHelper.getDisplayableTransactionInformation(context));
		}
		CardTransactionHelper.finishTransaction(session.card);
	}

	public final void onTransactionFailed(TransactionContext context)
	{
		// The failed context is stamped with the credential's ATC and today's BCD date before
		// logging, so the log entry carries both.
		context.ATC = session.credentials.getATC();
		context.transactionDate = DateUtil.todayBcd();
		session.card.lde.addToLog(TransactionLog.fromTransactionContext(session.card.getDcId(), context, false, false));
		session.card.cardListener.onTransactionAbort(new CancelledTransactionInfo(this));
		CardTransactionHelper.finishTransaction(session.card);
	}

	public final void onContactlessReady()
	{
		session.card.cardListener.onContactLessReady();
	}
}
