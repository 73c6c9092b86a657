package com.torvevio.lartiste;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for AudioCacheService under Robolectric, and no more: starts the service,
 * starts each service that it asks for (one instance per class, later intents to the same
 * instance), runs the main looper so that broadcasts arrive, and records every broadcast.
 */
class ServiceHost {

    static final String PREFIX = "com.torvevio.lartiste.";
    static final String AUDIO_CACHE = PREFIX + "AudioCache.broadcast.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    final AudioCacheService service;
    private final ServiceController<AudioCacheService> controller;
    private final Map<Class<?>, ServiceController<? extends Service>> running =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    /** Intents handed to a worker service that have not yet sent their outcome. */
    private int outstanding;
    private int startId;

    ServiceHost() {
        IntentFilter filter = new IntentFilter();
        for (String sender : "AudioCache FileDownloader AudioCacheSaver AudioCacheLoader".split(" ")) {
            for (String what : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED CANCELLED ERROR"
                    .split(" ")) {
                filter.addAction(PREFIX + sender + ".broadcast." + what);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().startsWith(AUDIO_CACHE)) {
                    broadcasts.add(intent);
                } else if (!intent.getAction().endsWith("DOWNLOADING")) {
                    outstanding--;
                }
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        controller = Robolectric.buildService(AudioCacheService.class, intent("START")).create();
        controller.startCommand(0, ++startId);
        service = controller.get();
    }

    static Intent intent(String action) {
        return new Intent(PREFIX + "AudioCache.action." + action)
                .setClass(RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    /** Hands the service an AudioCache.action intent with one extra, as startService would. */
    void send(String action, String extra, String value) {
        controller.withIntent(intent(action).putExtra(PREFIX + "extra." + extra, value)).startCommand(0, ++startId);
    }

    static String extra(Intent intent, String name) {
        return String.valueOf(intent.getExtras().get(PREFIX + "extra." + name));
    }

    ServiceBinder bind() {
        return (ServiceBinder) service.onBind(intent("BIND"));
    }

    /** Starts the services asked for and delivers the broadcasts sent so far. */
    void pump() {
        for (Intent intent; null != (intent = shadowOf(app).getNextStartedService()); ) {
            Class<?> type;
            try {
                type = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ServiceController<? extends Service> worker = running.get(type);
            if (null == worker) {
                worker = Robolectric.buildService(type.asSubclass(Service.class), intent).create();
                running.put(type, worker);
            }
            if (!FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
                outstanding++;
            }
            worker.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until done holds or millis pass; returns done's last answer. */
    boolean await(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return done.getAsBoolean();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits, millis at most, until every worker service and file delete has sent its outcome. */
    boolean settle(long millis) {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return await(() -> 0 == outstanding && 0 == tasks.getActiveCount() && tasks.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle() && null == shadowOf(app).peekNextStartedService(), millis);
    }

    /** Destroys AudioCacheService, lets what its onDestroy started finish, then the workers. */
    void destroy() {
        controller.destroy();
        settle(5000);
        for (ServiceController<? extends Service> worker : running.values()) {
            worker.destroy();
        }
    }

    static String describe(CacheItem item) {
        return "status=" + item.status + " complete=" + item.complete + " path=" + item.path + " size=" + item.size;
    }

    /** One extra of each AudioCache broadcast with that last word, in the order they came. */
    List<String> received(String what, String extra) {
        List<String> found = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(AUDIO_CACHE + what)) {
                found.add(extra(intent, extra));
            }
        }
        return found;
    }
}
