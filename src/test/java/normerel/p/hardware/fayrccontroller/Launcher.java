package normerel.p.hardware.fayrccontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, Robolectric: turns the phone's Bluetooth radio on, opens the
 * launcher activity as the phone's launcher does and prints what the main screen shows.
 * Run it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Starts the manifest's launcher activity with the launcher's intent. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        try {
            Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(launcher, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity main = launch().get();
        System.out.println(((TextView) main.findViewById(R.id.maintextview)).getText());
        ListView devices = main.findViewById(R.id.bluetoothdevicelist);
        System.out.println("device list: " + devices.getCount() + " row(s)");
        for (int i = 0; i < devices.getCount(); i++) {
            System.out.println(devices.getItemAtPosition(i));
        }
    }
}
