/*
 * Tracks which card is the default for contactless and for remote payments, storing the choices in
 * the LocalDataEngine and comparing cards by DC id. It also checks whether this app's contactless
 * service is the system default for the payment category, or asks for it. When the app is not yet
 * the default, setAppAsDefault starts the given activity class with the category and component as
 * extras and keeps the listener in makeDefaultListener, which
 * HCExpertBusinessServices.getDefaultListener returns so the result can be reported later. When
 * the app already is the default, the listener succeeds at once.
 */
package com.beldevex.mastercard.mcbp.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;

import com.beldevex.hcelib.CBPCard;
import com.beldevex.mastercard.mcbp.userinterface.MakeDefaultListener;
import com.sybelix.core.DefaultCardsManager;
import com.sybelix.lde.LocalDataEngine;

/**
 * Default cards manager support for NFC-enabled devices.
 */
public final class NfcDefaultCardsManager implements DefaultCardsManager {

  final LocalDataEngine lde;
  final Context context;
  /**
   * Last listener passed to setAppAsDefault or setAsDefaultContactless; package-private so
   * getDefaultListener can read it.
   */
  MakeDefaultListener makeDefaultListener;
  final Class contactlessServiceClass;
  final Class activityClass;

  public NfcDefaultCardsManager(Context context, LocalDataEngine lde,
      Class contactlessServiceClass,
      Class activityClass) {
    this.context = context;
    this.lde = lde;
    this.contactlessServiceClass = contactlessServiceClass;
    this.activityClass = activityClass;
  }

  @Override
  public CBPCard getContactlessDefault() {
    return lde.getContactlessDefault();
  }

  @Override
  public CBPCard getRemoteDefault() {
    return lde.getRemoteDefault();
  }

  @Override
  public boolean isAppDefault() {
    CardEmulation instance = CardEmulation
        .getInstance(
            NfcAdapter.getDefaultAdapter(context));
    return instance
        .isDefaultServiceForCategory(new ComponentName(context,
                this.contactlessServiceClass),
            "payment");
  }

  @Override
  public boolean isDefaultContactless(CBPCard card) {
    // False when no default is stored; otherwise DC ids are compared, so a separate object for the
    // same card still matches.
    return lde.getContactlessDefault() != null && card.getDcId()
        .equals(lde.getContactlessDefault().getDcId());
  }

  @Override
  public boolean isDefaultRemote(CBPCard card) {
    return lde.getRemoteDefault() != null && card.getDcId()
        .equals(lde.getRemoteDefault().getDcId());
  }

  @Override
  public void setAppAsDefault(MakeDefaultListener listener) {
    this.makeDefaultListener = listener;
    CardEmulation instance = CardEmulation
        .getInstance(
            NfcAdapter.getDefaultAdapter(context));
    if (!instance
        .isDefaultServiceForCategory(new ComponentName(context,
                this.contactlessServiceClass),
            "payment")) {
      Intent intent = new Intent(context,
          this.activityClass);
      // Needed because the context need not be an Activity, and starting an activity from a
      // non-Activity context without this flag throws.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("category",
          "payment");
      intent.putExtra("component",
          new ComponentName(context,
              this.contactlessServiceClass));
      context.startActivity(intent);
    } else {
      // The app is already the default, so no activity starts and success is reported at once.
      listener.onSuccess();
    }
  }

  @Override
  public void setAsDefaultContactless(CBPCard card,
      MakeDefaultListener listener) {
    // Delegates with customizeDefaultApp set to true, so this form can also start the default-app
    // activity.
    setAsDefaultContactless(card, true,
        listener);
  }

  @Override
  public void setAsDefaultContactless(CBPCard card, boolean customizeDefaultApp,
      MakeDefaultListener listener) {
    this.makeDefaultListener = listener;
    lde.setContactlessDefault(card);
    // When true, success may be deferred until the launched activity reports back; the card is
    // stored as default either way.
    if (customizeDefaultApp) {
      setAppAsDefault(listener);
    } else {
      listener.onSuccess();
    }
  }

  @Override
  public boolean setAsDefaultRemote(CBPCard card) {
    lde.setRemoteDefault(card);
    // Always returns true; the store call gives no result to check.
    return true;
  }

  @Override
  public void unsetAsDefaultContactless(CBPCard card,
      MakeDefaultListener listener) {
    // The card argument is not consulted; whatever contactless default is stored gets cleared.
    lde.setContactlessDefault(null);
    listener.onSuccess();
  }

  @Override
  public boolean unsetAsDefaultRemote(CBPCard card) {
    lde.setRemoteDefault(null);
    return true;
  }
}
