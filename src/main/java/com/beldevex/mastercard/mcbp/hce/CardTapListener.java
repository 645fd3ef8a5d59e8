package com.beldevex.mastercard.mcbp.hce;

import android.content.Intent;

import cardsession.ContactlessCard;
import com.sybelix.core.card.TransactionContext;
import com.sybelix.core.mobilekernel.TransactionListener;
import com.sybelix.lde.TransactionLog;

final class CardTapListener extends TransactionListener
{
	
	final AndroidHCEServiceHelper helper;
	
	CardTapListener(AndroidHCEServiceHelper helper)
	{
		this.helper = helper;
	}
	

	@Override
	public void onTransactionFailed(TransactionContext transactionContext) {
		
		if(this.helper.currentCard instanceof ContactlessCard){
	    	ContactlessCard iCard=(ContactlessCard) this.helper.currentCard;			    
	    	iCard.store.addToLog(TransactionLog.fromTransactionContext(this.helper.currentCard.getDcId(), iCard.session.flow.getTransactionData().transactionContext, false, false));
	    }
		
		this.helper.isFinishSuccess=false;
		Intent iStartMain = new Intent(this.helper.appCtx, helper.secondTapClass);
		iStartMain.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		iStartMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		iStartMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		iStartMain.setAction(AndroidHCEService.ACTION_FIRST_TAP);
		if(this.helper.currentCard!=null){
			iStartMain.putExtra(AndroidHCEService.PARAM_CURRENT, this.helper.currentCard.getDcId());
			iStartMain.putExtra(AndroidHCEService.PARAM_CARD_TYPE, this.helper.currentCard.getPublicNetwork().toString());
		}
		iStartMain.putExtra(AndroidHCEService.PARAM_RESULT, "fail");
		this.helper.appCtx.startActivity(iStartMain);
		
	}

	@Override
	public void onTransactionFinished(TransactionContext transactionContext) {
		 if (helper.currentCard != null)
		    {
		      // no payments left on the card: nothing to report
		      if (helper.currentCard.numberPaymentsLeft() == 0)
		      {
		        return;
		      }
		    }
		    
		   
		    switch (transactionContext.contextType)
		    {
		    case MAGSTRIPE_FIRST_TAP:
		    case MCHIP_FIRST_TAP: 
		      Intent iStartMain = new Intent(this.helper.appCtx, helper.secondTapClass);
			  iStartMain.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			  iStartMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			  iStartMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			  iStartMain.setAction(AndroidHCEService.ACTION_FIRST_TAP);
			  iStartMain.putExtra(AndroidHCEService.PARAM_AMOUNT, transactionContext.amount.getHexString());
			  iStartMain.putExtra(AndroidHCEService.PARAM_CURRENCY, transactionContext.currencyCode.getHexString());
				if (helper.currentCard != null)
				{iStartMain.putExtra(AndroidHCEService.PARAM_CURRENT, helper.currentCard.getDcId());}
			    iStartMain.putExtra(AndroidHCEService.PARAM_PIN_VALIDATION, "true");
		        iStartMain.putExtra(AndroidHCEService.PARAM_CARD_TYPE, "Mastercard");
		        iStartMain.putExtra(AndroidHCEService.PARAM_RESULT, "success");
		        
		      this.helper.appCtx.startActivity(iStartMain);
		      helper.isFinishSuccess=true;
		      break;
		    case GET_PROCESSING_OPTION_MSD: 
		    case GET_PROCESSING_OPTION_QVSDC: 
		        Intent iStartMain2 = new Intent(this.helper.appCtx, helper.secondTapClass);
				iStartMain2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				iStartMain2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				iStartMain2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				iStartMain2.setAction(AndroidHCEService.ACTION_FIRST_TAP);
		        if (helper.currentCard != null)
				{iStartMain2.putExtra(AndroidHCEService.PARAM_CURRENT, helper.currentCard.getDcId());}
				iStartMain2.putExtra(AndroidHCEService.PARAM_AMOUNT, transactionContext.amount.getHexString());
				iStartMain2.putExtra(AndroidHCEService.PARAM_CURRENCY, transactionContext.currencyCode.getHexString());
			    iStartMain2.putExtra(AndroidHCEService.PARAM_PIN_VALIDATION, "false");
				iStartMain2.putExtra(AndroidHCEService.PARAM_CARD_TYPE, "Visa");
				iStartMain2.putExtra(AndroidHCEService.PARAM_RESULT, "success");
				if(this.helper.currentCard instanceof ContactlessCard){
			    	ContactlessCard iCard=(ContactlessCard) this.helper.currentCard;			    
			    	iCard.store.addToLog(TransactionLog.fromTransactionContext(this.helper.currentCard.getDcId(), iCard.session.flow.getTransactionData().transactionContext, false, false));
			    }
				
				this.helper.appCtx.startActivity(iStartMain2);
			    helper.isFinishSuccess=true;
			  break;
		    default: 
		      break;
		    }
	}

	
	

	@Override
	public void onContactlessReady() {
	}

}
