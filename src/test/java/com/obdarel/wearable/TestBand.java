package com.obdarel.wearable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.ble.BleDeviceHelper;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.standin.StandInBand;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * A band the app is paired with and logged in to, for tests of jobs that need one, and the host's
 * part for the app's services: Robolectric records startService and bindService but runs no
 * service, so runUntil creates each started service once and hands it each start, and a bind gets
 * the service's own binder (the service is created on first use, as BIND_AUTO_CREATE does).
 * A service that stopped itself or was stopped is destroyed.
 *
 * After connect the settings SettingTask pushes on connect are still going out; wait with
 * runUntil here (not StandInBand.runUntil), which runs the services and paces the app's clock.
 * The app's singletons (BleStateManager, CommandManager, BleCmdManager, the tasks) outlive a test
 * inside one JVM and keep the first test's Application, so a class has one test that starts the
 * band link.
 */
public final class TestBand {

    private static final Map<Class<?>, ServiceController<? extends Service>> services =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    private static final Map<Class<?>, IBinder> binders = new HashMap<Class<?>, IBinder>();
    private static Application hosted;
    private static int startId;

    private TestBand() {
    }

    /**
     * Puts the app in the state a user has after pairing (the Tracker saved, the band bound to the
     * name the app logs in with), lets the app's services start, connect and log in, and returns
     * the band once BleStateManager reports 12 (logged in).
     */
    public static StandInBand connect(Application app, String name, String address) {
        StandInBand band = StandInBand.install(name, address);
        band.setBoundUser(Tracker.getLoginName(app));
        Tracker.saveTracker(app, name, address, BleDeviceHelper.isGoWatch(name) ? 2 : 1);
        if (!runUntil(app, () -> BleStateManager.getInstance(app).getBleState() == 12, 60000)) {
            throw new AssertionError("the app did not log in to the stand-in band");
        }
        return band;
    }

    /** Grants the app every permission its manifest asks for, as a user who allowed them all. */
    public static void grantPermissions(Application app) {
        try {
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * StandInBand.runUntil, with the app's started services run between the steps, and 5 ms
     * more of real time a step so the band's thread keeps pace with the app's clock.
     */
    public static boolean runUntil(Application app, BooleanSupplier condition, long maxMillis) {
        for (long waited = 0; waited < maxMillis; waited += 100) {
            runServices(app);
            if (StandInBand.runUntil(condition, 0)) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        runServices(app);
        return condition.getAsBoolean();
    }

    /** A copy of the broadcasts sent so far, as the band's threads may add to the list while a test reads it. */
    public static List<Intent> sentBroadcasts(Application app) {
        List<Intent> sent = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if (intent != null) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /** The running instance of a service of the app, or null while none was created. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : (T) controller.get();
    }

    /**
     * Creates each started service once and delivers its start, and destroys each service that
     * stopped itself or was stopped, as the system would.
     */
    public static void runServices(Application app) {
        host(app);
        List<Class<?>> ended = new ArrayList<Class<?>>();
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : services.entrySet()) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                ended.add(entry.getKey());
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            try {
                ended.add(Class.forName(intent.getComponent().getClassName()));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        for (Class<?> cls : ended) {
            ServiceController<? extends Service> controller = services.remove(cls);
            binders.remove(cls);
            if (controller != null) {
                controller.destroy();
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            try {
                Service service = create(Class.forName(intent.getComponent().getClassName()));
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Once per test: every service of the manifest answers a bind with its own binder. */
    private static void host(Application app) {
        if (hosted == app) {
            return;
        }
        hosted = app;
        services.clear();
        binders.clear();
        try {
            ServiceInfo[] declared = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : declared) {
                final Class<?> cls = Class.forName(info.name);
                ComponentName component = new ComponentName(app, cls);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(app, cls), component, new Binder() {
                            @Override
                            public IInterface queryLocalInterface(String descriptor) {
                                IBinder binder = bind(cls);
                                return binder == null ? null : binder.queryLocalInterface(descriptor);
                            }

                            @Override
                            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                                    throws RemoteException {
                                IBinder binder = bind(cls);
                                return binder != null && binder.transact(code, data, reply, flags);
                            }
                        });
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static synchronized IBinder bind(Class<?> cls) {
        if (!binders.containsKey(cls)) {
            Service service = create(cls);
            binders.put(cls, service.onBind(new Intent(service, cls)));
        }
        return binders.get(cls);
    }

    @SuppressWarnings("unchecked")
    private static synchronized Service create(Class<?> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) cls);
            // create() lets the main looper run, which may bind this service again
            services.put(cls, controller);
            controller.create();
        }
        return controller.get();
    }
}
