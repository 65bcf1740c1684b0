/*
 * Checks the main screen under Robolectric: what it shows and does when Bluetooth is missing, off
 * or on, how found devices fill the list, and that Scan Again and a screen turn behave. The static
 * helpers turn the shadow radio on, announce a found device by broadcast, read the list rows and
 * texts, and tap dialog buttons; ConsoleTest reuses them to reach the Console. Each helper that
 * causes posted work idles the main looper, so the screen is up to date when it returns.
 */
package normerel.p.hardware.fayrccontroller;

import static normerel.p.hardware.fayrccontroller.Launcher.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FayRCControllerMainActivityTest {

    /**
     * Enables the default adapter's shadow and returns it, so a test can set its name, address,
     * scan mode or paired devices before launching.
     */
    static ShadowBluetoothAdapter radioOn() {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        return adapter;
    }

    static BluetoothDevice found(Activity main, String name, String address) {
        // A fresh shadow device with only a name and address, as a scan would report it.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Runs the app's receiver before returning, so the list already shows the device.
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    /** The rows the device list shows on screen. */
    static List<String> rows(Activity main) {
        ListView list = main.findViewById(R.id.bluetoothdevicelist);
        List<String> rows = new ArrayList<>();
        // Reads only the child views laid out, the rows actually on screen, and takes each as a
        // TextView.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /** Taps a button of the latest alert dialog. */
    static void tap(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling afterwards runs what the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheAdapterThePairedDevicesAndScans() {
        ShadowBluetoothAdapter adapter = radioOn();
        BluetoothAdapter.getDefaultAdapter().setName("Phone");
        adapter.setAddress("00:11:22:33:44:55");
        // Shows up in the text as SCAN_MODE_CONNECTABLE=STATE_ON, as the expected text below
        // spells out.
        adapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        BluetoothDevice paired = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
        shadowOf(paired).setName("Car");
        adapter.setBondedDevices(Collections.singleton(paired));

        Activity main = launch().get();

        // The ad banner is the first child of the ads1 layout.
        assertTrue(((LinearLayout) main.findViewById(R.id.ads1)).getChildAt(0) instanceof AdView);
        ProgressDialog scanning = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(scanning.isShowing());
        assertEquals("Scanning...", shadowOf(scanning).getMessage().toString());
        // Adapter name and address, scan mode, each paired device as name(address ...), then the
        // scan start.
        assertEquals("bluetooth adapter=Phone, macaddress=00:11:22:33:44:55\n"
                + "SCAN_MODE_CONNECTABLE=STATE_ON\n"
                + "registered bluetooth device(s) :\n"
                + "Car(AA:BB:CC:DD:EE:01 null)\n"
                + "start scanning...\n", text(main, R.id.maintextview));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void withoutPairedDevicesTheTextSaysSo() {
        radioOn();
        assertTrue(text(launch().get(), R.id.maintextview).contains("No registered bluetooth device\nstart scanning...\n"));
    }

    @Test
    public void withoutBluetoothYesClosesTheAppAndNoOnlyTheDialog() {
        // With Bluetooth unsupported, the app asks whether to exit.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);

        Activity main = launch().get();
        AlertDialog noBluetooth = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No bluetooth device available,exit?", shadowOf(noBluetooth).getMessage().toString());
        // No only dismisses the dialog; the activity keeps running.
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(noBluetooth.isShowing());
        assertFalse(main.isFinishing());

        // A second launch shows the question again, and Yes finishes the activity.
        main = launch().get();
        tap(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToEnableItThenScansOrCloses() {
        // Without radioOn() the radio is off, so launching asks for ACTION_REQUEST_ENABLE.
        Activity main = launch().get();
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        // The radio is on before the OK result arrives; the screen then starts scanning.
        radioOn();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(text(main, R.id.maintextview).endsWith("start scanning...\n"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertFalse(main.isFinishing());

        // Off again, and this time the request is cancelled, which finishes the activity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        main = launch().get();
        request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void eachFoundDeviceIsListedOnceAndTheScanningDialogCloses() {
        radioOn();
        Activity main = launch().get();
        Dialog scanning = ShadowDialog.getLatestDialog();

        found(main, "Car", "AA:BB:CC:DD:EE:01");
        // The same address a second time adds no row.
        found(main, "Car", "AA:BB:CC:DD:EE:01");
        found(main, "Boat", "AA:BB:CC:DD:EE:02");

        // After the devices are found, the Scanning dialog is closed.
        assertFalse(scanning.isShowing());
        // Rows read name (address) in the order first found.
        assertEquals(List.of("Car (AA:BB:CC:DD:EE:01)", "Boat (AA:BB:CC:DD:EE:02)"), rows(main));
    }

    @Test
    public void scanAgainEmptiesTheListAndListsWhatTheNewScanFinds() {
        radioOn();
        Activity main = launch().get();
        found(main, "Car", "AA:BB:CC:DD:EE:01");

        // Scan Again empties the list, writes the scan start again and shows the scanning dialog.
        main.findViewById(R.id.ScanAgainButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), rows(main));
        assertTrue(text(main, R.id.maintextview).endsWith("start scanning...\n"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        found(main, "Boat", "AA:BB:CC:DD:EE:02");
        found(main, "Car", "AA:BB:CC:DD:EE:01");
        // The order follows the new scan, so Boat now comes first.
        assertEquals(List.of("Boat (AA:BB:CC:DD:EE:02)", "Car (AA:BB:CC:DD:EE:01)"), rows(main));
    }

    @Test
    public void turningTheScreenKeepsTheScanAndScanAgainStillWorks() {
        radioOn();
        ActivityController<Activity> controller = launch();
        Activity main = controller.get();
        found(main, "Car", "AA:BB:CC:DD:EE:01");
        Dialog scanning = ShadowDialog.getLatestDialog();

        Configuration turned = new Configuration(main.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Turns the screen to landscape.
        controller.configurationChange(turned);

        // The same activity instance and dialog survive the change, so the activity is not
        // recreated.
        assertSame(main, controller.get());
        assertSame(scanning, ShadowDialog.getLatestDialog());
        assertEquals(List.of("Car (AA:BB:CC:DD:EE:01)"), rows(main));
        // Scan Again still reaches the list after the turn.
        main.findViewById(R.id.ScanAgainButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), rows(main));
    }
}
