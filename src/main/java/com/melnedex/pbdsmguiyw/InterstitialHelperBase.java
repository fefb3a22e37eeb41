package com.melnedex.pbdsmguiyw;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * A wrapper for ad-display with a {@link Runnable} parameter that is run once the ad flow is
 * done, or right away when no ad can be shown.
 */
public abstract class InterstitialHelperBase {

    /**
     * Whether an interstitial is currently active.
     */
    static boolean active;
    /**
     * Whether the next Paused broadcast should capture the current item.
     */
    static boolean itemPending;
    static Context appContext;
    /**
     * Item captured from a Paused broadcast while {@link #itemPending} was set.
     */
    static AudioItem currentItem;

    /**
     * Receiver for AudioService state broadcasts.
     */
    private static AudioServiceReceiver stateReceiver;

    boolean ready = true;
    /*
     * Action passed to show(), run once the ad flow is done.
     */
    private Runnable pendingAction;

    /**
     * This should be called by Activities to register for AudioService-states. It will only
     * register a receiver if this class was not already registered for state broadcasts.
     */
    static void registerStateReceiver(Context context) {
        // Only the first call registers; later calls do nothing until unregisterStateReceiver
        // clears the field, whatever context they pass.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    /**
     * This should be called by Activities to un-register for AudioService-states.
     */
    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // receiver not registered...
            }
            // Cleared even when unregistering threw, so the next register call always registers a
            // fresh receiver.
            stateReceiver = null;
        }
    }

    /**
     * Executes the method which was passed to {@link #show(Activity, Runnable)}.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            // The action is cleared only after it returns, so it runs at most once per show; if it
            // throws, it stays pending.
            pendingAction.run();
            pendingAction = null;
        }
    }

    /*
     * Methods implemented by each inner interstitial-implementer.
     */

    /**
     * The current state of the ad, one of the {@link AdState} constants.
     */
    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    /*****************************************
     * Public
     *****************************************/

    /**
     * Displays the ad through the subclass.
     * <ul>
     * <li>If the ad is idle, the passed-in Runnable is run and the {@link AdManager} is reset
     * before trying to display.</li>
     * <li>If the ad is not displayed, or is still loaded afterwards, the passed-in Runnable is run
     * and the {@link AdManager} is reset.</li>
     * </ul>
     *
     * @param activity Context to be used for displaying this ad.
     * @param onClosed An action to perform when the ad flow is done
     *
     * @return true if the ad was displayed
     */
    public final boolean show(Activity activity, Runnable onClosed) {
        // Replaces any earlier pending action without running it.
        pendingAction = onClosed;

        // When idle, the action runs and is cleared before display is tried, so the check below
        // finds nothing left to run.
        if (getState() == AdState.IDLE) {
            runPendingAction();
            AdManager.reset();
        }

        boolean displayed = displayAd(activity);
        // The action runs now if nothing was displayed or the ad is still loaded; otherwise it
        // waits for onAdFailed or onAdDismissed.
        if (!displayed || getState()
                == AdState
                .LOADED) { // we still have a loaded, non-displayed ad
            runPendingAction();
            AdManager.reset();
        }

        return displayed;
    }

    /*
     * Methods specific to individual mediation SDKs.
     */

    /**
     * Returns whether an ad has been loaded (and is ready for display).
     *
     * @see AdState#LOADED
     */
    protected abstract boolean isAdLoaded();

    /**
     * Displays the loaded interstitial advertisement.
     *
     * @param activity used to display an individual ad.
     *
     * @see AdState#SHOWING
     */
    protected abstract boolean displayAd(Activity activity);

    /**
     * Sends a request to load the interstitial advertisement.
     */
    protected abstract void load();

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void onClosed() {
    }

    /*****************************************
     * Protected
     *****************************************/

    /**
     * To be called when an inner ad has failed.
     *
     * <ul>
     * <li>If the ad is showing or failed, the pending {@link Runnable} is run.</li>
     * <li>{@link AdManager#reset()}</li>
     * </ul>
     */
    protected final void onAdFailed() {
        // In any other state the action stays pending; the manager is reset either way.
        if (getState() == AdState.SHOWING || getState()
                == AdState
                .FAILED) {
            runPendingAction();
        }

        AdManager.reset();
    }

    protected final void onAdDismissed() {
        // Only a FAILED state runs the action here; any other state leaves it pending, but the
        // manager is always reset.
        if (getState() == AdState.FAILED) {
            runPendingAction();
        }

        AdManager.reset();
    }

    /*
     * This receiver takes actions based on playback states of the service.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Receiver that handles state-changes.
         *
         * @param context receiving context
         * @param intent  data to potentially unpack
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents and other actions are ignored, so only state broadcasts reach the
            // switch.
            if (intent == null || !"com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }

            String data = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
            // A missing name, or one that matches no PlaybackState constant, drops the broadcast.
            AudioService.PlaybackState state = AudioService.PlaybackState.fromName(data);
            if (state == null) {
                return;
            }
            switch (state) {
                case Paused:
                    // Only the first Paused broadcast after itemPending is set stores the item;
                    // clearing the flag stops later ones from overwriting it.
                    if (itemPending) {
                        currentItem = intent.getParcelableExtra("com.melnedex.pbdsmguiyw.extra.CURRENT_ITEM");
                        itemPending = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
