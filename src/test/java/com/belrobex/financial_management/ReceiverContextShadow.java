/*
 * Swaps the context a receiver is handed when it gets a broadcast: the registering Activity is
 * used in place of the sender's context.
 */
package com.belrobex.financial_management;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

/**
 * On a device a receiver that an Activity registered gets that Activity as its onReceive context;
 * Robolectric hands over the sender's context instead. With robolectric.createActivityContexts
 * (pom) each Activity has its own ContextImpl, whose outer context is the Activity: this shadow
 * delivers with it, as the device does (the app's FinishBroadCastReceiver finishes it).
 */
@Implements(BroadcastReceiver.class)
public class ReceiverContextShadow extends ShadowBroadcastReceiver {

    /**
     * Robolectric injects the receiver this shadow belongs to, and the loop below compares
     * registrations against it by identity.
     */
    @RealObject
    private BroadcastReceiver realReceiver;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        // Looks among all registered receivers for the registration of this receiver. If none is
        // found, the sender's context is passed on unchanged, and if there are several, the last
        // one wins.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() == realReceiver) {
                // getOuterContext is called by reflection on the registration's ContextImpl, and
                // with per-Activity contexts it returns the Activity itself.
                context = ReflectionHelpers.callInstanceMethod(wrapper.getContext(), "getOuterContext");
            }
        }
        super.onReceive(context, intent, abort);
    }
}
