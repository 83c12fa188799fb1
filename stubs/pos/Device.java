/*
 * Stand-in (stubs/): the POS device, on Robolectric. Installs the printer, card payment and logger
 * apps into the package manager and routes their bind intents to the stand-in services, so the
 * libraries' own bindService calls reach them; an app that is not installed never connects, as on a
 * device. Its settings come from system properties (-Dprinter=absent, -Dcard=absent, -Dpaper=out,
 * -Dsn=..., -Dtid=..., -Dbank=..., -Ddevice.dir=...) and may be set before arrange().
 */
package pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

public final class Device {
    public static boolean printerInstalled = !"absent".equals(System.getProperty("printer"));
    public static boolean cardInstalled = !"absent".equals(System.getProperty("card"));
    public static boolean paperOut = "out".equals(System.getProperty("paper"));
    public static String serialNumber = System.getProperty("sn", "ZP00000001");
    public static String terminalId = System.getProperty("tid", "10000001");
    public static String bank = System.getProperty("bank", "Stand-in Bank");
    public static String dir = System.getProperty("device.dir", "target/device");

    private Device() {
    }

    /** Installs the apps of the device and routes their bind intents. */
    public static void arrange() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication device = shadowOf(app);
        PrinterApp.paper.clear();
        CardApp.journal.clear();
        LoggerService.lines.clear();
        route(app, LoggerService.PACKAGE, "Logger", LoggerService.class);
        if (printerInstalled) {
            route(app, PrinterApp.PACKAGE, "Printer", PrinterApp.class);
        }
        if (cardInstalled) {
            route(app, CardApp.PACKAGE, "Card payment", CardApp.class);
        }
        // The libraries bind "<app id>.ACTION_BIND"; with the app missing the id is empty.
        device.declareActionUnbindable(".ACTION_BIND");
        // As on a device, unbinding doesn't call onServiceDisconnected.
        device.setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void install(Application app, String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.processName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void route(Application app, String packageName, String label, Class<? extends Service> service) {
        install(app, packageName, label);
        Intent intent = new Intent(packageName + ".ACTION_BIND").setPackage(packageName);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(packageName, service.getName()),
                Robolectric.setupService(service).onBind(intent));
    }

    /** Keeps the main looper running until the condition holds or the seconds are out. */
    public static void runUntil(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        throw new IllegalStateException("timed out");
    }

    /** Taps the view, as a user does, and returns the text of the toast the screen shows then. */
    public static String tap(View view) {
        int shown = ShadowToast.shownToastCount();
        view.performClick();
        runUntil(() -> ShadowToast.shownToastCount() > shown, 240);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Makes a library call on a worker thread, as an app does, while the main looper runs. */
    public static <T> T call(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        runUntil(task::isDone, 240);
        return task.get();
    }
}
