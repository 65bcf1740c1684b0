/*
 * Drives the main screen and the Console under Robolectric as a user would: the main screen finds
 * a device, a tap and Yes connect to it, and the start request that results builds the Console.
 * Robolectric's shadow socket plays the car: sent() drains what was written to its output pipe,
 * and receive() feeds its input as if the car answered. Orientation events from tilt() steer,
 * buttons set light, direction and speed, and each test checks the frames and texts that follow.
 * Because connecting and reading run on other threads, waitFor polls while running the main
 * looper.
 */
package normerel.p.hardware.fayrccontroller;

import static normerel.p.hardware.fayrccontroller.FayRCControllerMainActivityTest.found;
import static normerel.p.hardware.fayrccontroller.Launcher.launch;
import static normerel.p.hardware.fayrccontroller.FayRCControllerMainActivityTest.radioOn;
import static normerel.p.hardware.fayrccontroller.FayRCControllerMainActivityTest.tap;
import static normerel.p.hardware.fayrccontroller.FayRCControllerMainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
    private Activity main;
    private BluetoothDevice car;
    /** The socket the car's device hands out: Robolectric's shadow stands for the car. */
    private BluetoothSocket socket;
    /**
     * The orientation sensor whose events tilt() sends; its second value is the pitch that steers.
     */
    private Sensor orientation;
    /**
     * Shadow of the app's sensor manager; sensors are registered and events delivered through it.
     */
    private ShadowSensorManager sensors;

    @Before
    public void setUp() throws IOException {
        // Bluetooth must be on before launch, so the main screen scans and lists what found()
        // reports instead of asking to enable the radio.
        radioOn();
        main = launch().get();
        // The car becomes row 0 of the device list, the row tapCar clicks.
        car = found(main, "Car", "AA:BB:CC:DD:EE:01");
        socket = car.createRfcommSocketToServiceRecord(UUID.randomUUID());
        orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        // Both sensor types are registered before any Console is built, so they are already there
        // when a Console starts.
        sensors.addSensor(orientation);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /**
     * Checks up to 100 times, 50 ms apart (about 5 s), idling the main looper each time so work
     * posted from background threads runs; fails if the condition is still false after that.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Taps the first device in the list and answers the question with the given button. */
    private void tapCar(int button) {
        shadowOf((ListView) main.findViewById(R.id.bluetoothdevicelist)).performItemClick(0);
        assertEquals("Connect to this device ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        tap(button);
    }

    /** Connects as the user does and returns the Console's start request. */
    private IntentForResult connect() throws InterruptedException {
        tapCar(AlertDialog.BUTTON_POSITIVE);
        // Connecting runs off the main thread, so the start request appears only after a delay;
        // peek leaves it in place and get then takes it.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private ActivityController<Console> console() throws InterruptedException {
        // setup() takes the Console through create, start and resume with the intent the main
        // screen started it with.
        return Robolectric.buildActivity(Console.class, connect().intent).setup();
    }

    /** The frames the Console has sent to the car so far. */
    private String sent() throws IOException {
        return sent(socket);
    }

    /**
     * Reads exactly the bytes waiting in the output pipe, so each call empties it: a later call
     * returns only frames written since, and "" if none. Tests call it once to drop the Console's
     * opening frame.
     */
    private static String sent(BluetoothSocket socket) throws IOException {
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    /** The car sends data. */
    private void receive(String data) throws IOException {
        // Flushing makes the bytes available at once to the thread reading the socket's input.
        shadowOf(socket).getInputStreamFeeder().write(data.getBytes());
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    /** The threads running a Console's reader loop. */
    private static long readers() {
        // Counts threads whose stack has a frame in Console's own run method, so the count rises
        // while a Console's reader loop runs and falls back once it ends.
        return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace).anyMatch(
                frame -> frame.getClassName().equals(Console.class.getName()) && frame.getMethodName().equals("run"))).count();
    }

    private void tilt(float pitch) {
        // Only the second value, the pitch, varies; azimuth and roll stay 0.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(orientation).setValues(new float[] {0, pitch, 0}).build());
    }

    @Test
    public void connectOpensTheConsoleForItsResult() throws InterruptedException {
        // Discovery is started so the later check can see that connecting stopped it.
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        tapCar(AlertDialog.BUTTON_NEGATIVE);
        // Gives any connect work time to start, so these checks would catch a connection made
        // after No.
        Thread.sleep(200);
        assertFalse(socket.isConnected());
        assertNull(shadowOf(main).peekNextStartedActivityForResult());

        IntentForResult started = connect();

        assertTrue(socket.isConnected());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(Console.class.getName(), started.intent.getComponent().getClassName());
        // The Console is started for FINISH_RESPONSE, so its result comes back to the main screen,
        // as the last test shows.
        assertEquals(FayRCControllerMainActivity.FINISH_RESPONSE, started.requestCode);
    }

    @Test
    public void whenTheFirstConnectFailsTheFallbackSocketConnects() throws Exception {
        // FallbackBluetoothSocket builds its channel-1 socket from getRemoteDevice(), so the
        // shadow socket is given the car as its device.
        ReflectionHelpers.setField(socket, "mDevice", car);
        // The first connect throws, which sends the connection on to the fallback socket.
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();

        Console console = console().get();

        // Reads the socket the Console's ConnectedThread actually uses.
        BluetoothSocket fallback = ((BluetoothSocketWrapper) ReflectionHelpers.getField(
                ReflectionHelpers.getField(console, "mConnectedThread"), "mmSocket")).getUnderlyingSocket();
        assertNotSame(socket, fallback);
        assertTrue(fallback.isConnected());
        // Nothing reached the first socket; the opening frame went out on the fallback.
        assertEquals("", sent());
        assertEquals("x0001:1:000:F0y", sent(fallback));
    }

    @Test
    public void driveSendsFramesAndShowsTheStatus() throws Exception {
        Console console = console().get();
        // A Console sends this frame as soon as it opens; going by these tests, the second field
        // is the light (0 once switched off), the third the steering angle, the last direction and
        // speed.
        assertEquals("x0001:1:000:F0y", sent());

        console.findViewById(R.id.lightbutton1).performClick();
        assertEquals("x0001:0:000:F0y", sent());
        console.findViewById(R.id.spbutton3).performClick();
        // Choosing a speed sends nothing by itself; the next orientation event carries it, here
        // pitch 30 giving angle 075 and F3.
        assertEquals("", sent());
        tilt(30);
        assertEquals("x0001:0:075:F3y", sent());
        assertEquals("Light Off \n075 Degree ", text(console, R.id.StatusTxtView));
        assertEquals("Forward 3", text(console, R.id.StatusTxtView2));
    }

    @Test
    public void steeringIsStraightWithinTenDegreesOfPitch() throws Exception {
        console();
        sent();
        // Pitch -10 and +10 still give 090, so the straight zone includes its edges; 11 already
        // turns to 085, and -30 gives 120.
        for (float pitch : new float[] {-10, 0, 10}) {
            tilt(pitch);
            assertEquals("x0001:1:090:F0y", sent());
        }
        tilt(11);
        assertEquals("x0001:1:085:F0y", sent());
        tilt(-30);
        assertEquals("x0001:1:120:F0y", sent());
    }

    @Test
    public void directionButtonsKeepTheSpeedAndBrakeKeepsTheDirection() throws Exception {
        Console console = console().get();
        sent();
        // Traced: speed 2 forward, backward keeps 2, speed 4, brake gives 0 but stays Backward,
        // speed 1, forward keeps 1, brake again gives Forward STOP.
        int[] buttons = {R.id.spbutton2, R.id.bwbutton, R.id.spbutton4, R.id.bkbutton, R.id.spbutton1, R.id.fwbutton, R.id.bkbutton};
        String[] speeds = {"F2", "B2", "B4", "B0", "B1", "F1", "F0"};
        String[] status = {"Forward 2", "Backward 2", "Backward 4", "Backward STOP", "Backward 1", "Forward 1", "Forward STOP"};
        for (int i = 0; i < buttons.length; i++) {
            console.findViewById(buttons[i]).performClick();
            // tilt(0) makes a frame with angle 090 so the new direction and speed can be read off
            // it.
            tilt(0);
            assertEquals("x0001:1:090:" + speeds[i] + "y", sent());
            assertEquals(status[i], text(console, R.id.StatusTxtView2));
        }
    }

    @Test
    public void telemetryFramesShowWithTheirLabelsAndOtherDataIsIgnored() throws Exception {
        Console console = console().get();

        // Not wrapped, one colon short, a field that is no number.
        for (String ignored : new String[] {"25:45:12", "x25:45y", "x25:4a:12y"}) {
            receive(ignored);
            // The pause gives the reader time to take each bad input before the next is fed.
            Thread.sleep(500);
        }
        // Runs whatever was posted, so an empty readText means all three inputs were dropped
        // rather than not yet shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(console, R.id.readText));

        receive("x25:45:12y");
        // The three numbers show with the labels Cencius, Degree and Volt; the third becomes 12.0,
        // while the first two stay as sent.
        waitFor(() -> text(console, R.id.readText).equals(" 25 Cencius \n 45 Degree \n 12.0 Volt"));
    }

    private EditText field(int id) {
        // The EditTexts live in the settings dialog, not in the Console's own layout.
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
    }

    @Test
    public void sensorLabelsAreSavedAndAnEmptyFieldKeepsItsLabel() throws Exception {
        Console console = console().get();
        shadowOf(console).clickMenuItem(R.id.action_setsensorvalue);
        assertEquals("Cencius", field(R.id.valueTxtEditor1).getText().toString());
        assertEquals("Degree", field(R.id.valueTxtEditor2).getText().toString());
        assertEquals("Volt", field(R.id.valueTxtEditor3).getText().toString());
        field(R.id.valueTxtEditor1).setText("Temp");
        // An empty field: after saving, this label stays Degree, as checked below.
        field(R.id.valueTxtEditor2).setText("");
        field(R.id.valueTxtEditor3).setText("V");
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Saved All Sensor Values", ShadowToast.getTextOfLatestToast());

        shadowOf(console).clickMenuItem(R.id.action_setsensorvalue);
        field(R.id.valueTxtEditor1).setText("Ignored");
        // Cancelled, so Ignored is never saved.
        tap(AlertDialog.BUTTON_NEGATIVE);

        // Built without an intent, this Console can only get the labels back from the default
        // shared preferences.
        Console restarted = Robolectric.buildActivity(Console.class).setup().get();
        assertEquals("Temp", PreferenceManager.getDefaultSharedPreferences(restarted).getString(Console.SENSORVALUE1, null));
        shadowOf(restarted).clickMenuItem(R.id.action_setsensorvalue);
        assertEquals("Temp", field(R.id.valueTxtEditor1).getText().toString());
        assertEquals("Degree", field(R.id.valueTxtEditor2).getText().toString());
        assertEquals("V", field(R.id.valueTxtEditor3).getText().toString());
    }

    @Test
    public void leavingTheConsoleClosesItTheConnectionAndTheMainScreen() throws Exception {
        IntentForResult started = connect();
        // Counted before the Console exists, so the baseline leaves out its reader thread.
        long readers = readers();
        ActivityController<Console> controller = Robolectric.buildActivity(Console.class, started.intent).setup();
        Console console = controller.get();

        console.onBackPressed();
        assertEquals(console.getString(R.string.confirmexit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // No keeps the Console open.
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(console.isFinishing());

        console.onBackPressed();
        tap(AlertDialog.BUTTON_POSITIVE);
        assertTrue(console.isFinishing());
        // Destroying the Console closes the car's socket and lets its reader loop end, which the
        // next two checks wait for.
        controller.pause().stop().destroy();
        assertFalse(socket.isConnected());
        waitFor(() -> readers() == readers);

        // The Console's result code goes back to the main screen as the result of its start
        // request, and the main screen then finishes too.
        shadowOf(main).receiveResult(started.intent, shadowOf(console).getResultCode(), null);
        assertTrue(main.isFinishing());
    }
}
