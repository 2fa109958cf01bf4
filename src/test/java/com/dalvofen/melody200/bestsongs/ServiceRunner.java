package com.dalvofen.melody200.bestsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part, which Robolectric leaves out: runs each service that the code started,
 * through its lifecycle and, for an IntentService, on its worker thread, and delivers the local
 * broadcasts on the main looper.
 */
final class ServiceRunner {
    private ServiceRunner() {
    }

    /**
     * Runs every started service, one after another, until none is left.
     */
    static void runStartedServices() {
        // Delivers pending main-looper work first, since that may start further services.
        idle();
        // Services started by the ones run here join the queue and are run in turn.
        for (Intent intent = nextStartedService(); intent != null; intent = nextStartedService()) {
            run(intent);
        }
    }

    static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static Service run(Intent intent) {
        try {
            // The intent must name its component, as the service class is taken from it.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            final Service service = controller.get();
            if (service instanceof IntentService) {
                // An IntentService works on its own thread and stops itself once its queue is
                // empty, so waiting for that means its work is done.
                idleUntil(() -> shadowOf(service).isStoppedBySelf());
            }
            controller.destroy();
            // Delivers what the service posted, local broadcasts among them, so callers see them
            // on return.
            idle();
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Delivers what the main looper holds until the condition holds, for at most ten seconds.
     */
    static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (! condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                // Gives the worker thread time between looper runs.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Delivers what was posted just before the condition turned true.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records every local broadcast of the given actions (category DEFAULT).
     */
    static List<Intent> record(String... actions) {
        final List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts that carry category DEFAULT only match a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }
}
