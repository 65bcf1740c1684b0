/*
 * Turns the device into a remote controller. Light, steering and speed codes live in fields, and
 * writeRC sends them as one framed text command over a ConnectedThread started in onCreate.
 * Orientation events set the steering code and send a frame each time. Button clicks change the
 * speed and direction fields, which go out with the next frame; only the light button sends at
 * once. A background run loop polls the same connection, parses framed three-number readings and
 * passes the text to a Handler, which shows it with unit labels stored in shared preferences.
 * onDestroy cancels the connection and clears running to end the loop.
 */
package normerel.p.hardware.fayrccontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Serves as the sensor listener, the click listener for every control button, and the body of the
 * polling thread started in onCreate.
 */
public class Console extends Activity implements SensorEventListener, View.OnClickListener, Runnable {
	/**
	 * Preference keys for the three unit labels shown after each received reading.
	 */
	public static final String SENSORVALUE1 = "sensorvalue1";
    public static final String SENSORVALUE2 = "sensorvalue2";
    public static final String SENSORVALUE3 = "sensorvalue3";
   
    /**
     * Fixed identifier placed after the leading x of every outgoing frame.
     */
    private static final String rcID = "0001";
    /**
     * Unit labels, loaded from preferences in onCreate and replaced by the settings dialog.
     */
    private String sensorValue1 = "";
    private String sensorValue2 = "";
    private String sensorValue3 = "";
    private TextView statusText, statusText2;
    private TextView readText;

    private SensorManager sensorManager = null;
    private ConnectedThread mConnectedThread = null;
    //                                              light  +-    0-4
    private String rcLight = "1", rcSteering = "000", rcSpeed = "F0";
    /**
     * 0 selects the F prefix and 1 the B prefix when a speed or brake button is pressed.
     */
    private int dir = 0;
    /** Cleared in onDestroy, which ends run(). */
    private volatile boolean running = true;

    /**
     * Created while the activity is constructed, so its messages run on the UI thread. Only
     * messages with arg1 0, sent by run, update readText.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 0) {
                readText.setText((String) msg.obj);
            }
        }

    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.console);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        interstitial = new InterstitialAd(this);
    	interstitial.setAdUnitId(MY_ADMOB_INTER_ID);

    	// Create ad request.
    	AdRequest adRequest = new AdRequest.Builder().build();
    	// Loading starts here so the ad may be ready by the time the user confirms exit.
    	interstitial.loadAd(adRequest);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // These defaults apply only until the user saves a label in the settings dialog.
        sensorValue1 = sp.getString(SENSORVALUE1, "Cencius");
        sensorValue2 = sp.getString(SENSORVALUE2, "Degree");
        sensorValue3 = sp.getString(SENSORVALUE3, "Volt");

        statusText = (TextView) findViewById(R.id.StatusTxtView);
        statusText2 = (TextView) findViewById(R.id.StatusTxtView2);
        readText = (TextView) findViewById(R.id.readText);
        findViewById(R.id.lightbutton1).setOnClickListener(this);
        findViewById(R.id.spbutton1).setOnClickListener(this);
        findViewById(R.id.spbutton2).setOnClickListener(this);
        findViewById(R.id.spbutton3).setOnClickListener(this);
        findViewById(R.id.spbutton4).setOnClickListener(this);
        findViewById(R.id.fwbutton).setOnClickListener(this);
        findViewById(R.id.bwbutton).setOnClickListener(this);
        findViewById(R.id.bkbutton).setOnClickListener(this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The connection thread must exist before writeRC below and before the polling thread
        // reads from it.
        mConnectedThread = new ConnectedThread();
        mConnectedThread.start();
        // Sends the default state once, x0001:1:000:F0y, before any sensor event arrives.
        writeRC();
        new Thread(this).start();
    }

    /**
     * Frames the state as x, the id, the three codes separated by colons, then y. With light 1,
     * steering 075 and speed F2 the bytes are x0001:1:075:F2y, encoded with the platform default
     * charset.
     */
    void writeRC() {
        final String tmp = "x" + rcID + ":" +
                   rcLight + ":" + rcSteering + ":" + rcSpeed + "y";
        mConnectedThread.write(tmp.getBytes());
    }

    /**
     * Background loop polling the connection every 100 ms until onDestroy.
     */
    public void run() {
        while (running) {
        	String buffer = mConnectedThread.read();
            // Only reads wrapped in 'x' ... 'y' whose three fields parse are shown. The length
            // check keeps charAt from failing on an empty read.
            if (buffer.length() > 0 && (buffer.charAt(0) == 'x') && (buffer.charAt(buffer.length() - 1) == 'y')) {
                Message msg = new Message();
                msg.arg1 = 0;
                
                // A malformed field drops this read without sending a message.
                try {
                // For x25:30:12y, temp is the text before the first colon (25), deg the text
                // between the first and last colon (30), and inv the text between the last colon
                // and y (12, shown as 12.0 because it is a float). With a single colon the middle
                // substring ends before it starts, so the read is skipped.
                float inv = Integer.parseInt(buffer.substring(buffer.lastIndexOf(":") + 1, buffer.length() - 1));
                long temp = Integer.parseInt(buffer.substring(1, buffer.indexOf(":")));
                long deg = Integer.parseInt(buffer.substring(buffer.indexOf(":") + 1, buffer.lastIndexOf(":")));
                // Each value is followed by its unit label, one per line.
                msg.obj = " " + temp + " " + sensorValue1 + " \n " +
                    deg + " " + sensorValue2 + " \n " +
                    inv + " " + sensorValue3;
                handler.sendMessage(msg);
                } catch (NumberFormatException | IndexOutOfBoundsException e) {}
            }

            try {
                Thread.sleep(100);
            } catch (Exception e) {}
        }
    }

    /**
     * Speed and direction buttons only change fields, and the new rcSpeed goes out with the next
     * frame sent by an orientation event. Only the light button writes at once.
     */
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.fwbutton: {
                    dir = 0;
                    // Keeps the current level and swaps the direction letter, so B3 becomes F3.
                    rcSpeed = "F" + rcSpeed.charAt(1);
                    break;
                }
            case R.id.bwbutton: {
                    dir = 1;
                    rcSpeed = "B" + rcSpeed.charAt(1);
                    break;
                }
            case R.id.bkbutton: {
                	// Braking keeps the current direction letter and sets the level to 0.
                	if (dir == 0){
                		rcSpeed = "F0";
                	} else {
                		rcSpeed = "B0";
                	}                		
                    break;
                }
            case R.id.lightbutton1: {
                    if (rcLight.equals("0")) {
                        rcLight = "1";
                    } else {
                        rcLight = "0";
                    }
                    writeRC();
                    break;
                }
            // Each level button takes its letter from dir, so dir 1 and button 3 give B3.
            case R.id.spbutton1: {
                    if (dir == 0){
                		rcSpeed = "F1";
                	} else {
                		rcSpeed = "B1";
                	}
                    break;
                }
            case R.id.spbutton2: {
                    if (dir == 0){
                		rcSpeed = "F2";
                	} else {
                		rcSpeed = "B2";
                	}
                    break;
                }
            case R.id.spbutton3: {
                    if (dir == 0){
                		rcSpeed = "F3";
                	} else {
                		rcSpeed = "B3";
                	}
                    break;
                }
            case R.id.spbutton4: {
                    if (dir == 0){
                		rcSpeed = "F4";
                	} else {
                		rcSpeed = "B4";
                	}
                    break;
                }
        }
    }

    protected void onResume() {
        super.onResume();
        // Both sensors are registered at game rate, but onSensorChanged acts only on orientation
        // events.
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
    }

    protected void onStop() {
        super.onStop();
        sensorManager.unregisterListener(this,
                                         sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        sensorManager.unregisterListener(this,
                                         sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));
    }

    protected void onDestroy() {
        super.onDestroy();
        sensorManager.unregisterListener(this, 
                                         sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        sensorManager.unregisterListener(this, 
                                         sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));
        mConnectedThread.cancel();
        // run checks this flag at the top of each pass, so it exits after its current read and
        // sleep.
        running = false;
    }

    public void onSensorChanged(SensorEvent event) {
        synchronized(this) {
            switch(event.sensor.getType()) {
                case Sensor.TYPE_ORIENTATION: {
                        // Map the device pitch to a steering angle centred on 90
                        int st = (int) event.values[1];
                        // Pitch within 10 either side counts as straight, 90. Positive pitch
                        // steers below 90 at half rate and negative pitch above 90 at full rate,
                        // so 30 gives 75 and -20 gives 110.
                        if (st >= -10 && st <= 10) {
                            st = 90;
                        } else if (st > 10) {
                            st = 90 - Math.abs(st / 2);
                        } else if (st < -10) {
                            st = Math.abs(st) + 90;
                        }

                        String tmp = Integer.toString(st);

                        // Pads to three digits so the frame keeps a fixed width: 75 becomes 075
                        // and 5 becomes 005.
                        if (tmp.length() == 1) {
                            tmp = "00" + tmp;
                        } else if (tmp.length() == 2) {
                            tmp = "0" + tmp;
                        }

                        rcSteering = tmp;
                        // Every orientation event sends a frame that also carries the latest light
                        // and speed codes.
                        writeRC();

                        // One buffer serves both status lines, and delete clears it between them.
                        StringBuffer status = new StringBuffer();

                        if (rcLight.equalsIgnoreCase("1")) {
                            status.append("Light On \n");
                        } else {
                            status.append("Light Off \n");
                        }

                        status.append(rcSteering);
                        status.append(" Degree ");
                        statusText.setText(status.toString());
                        status.delete(0, status.length());

                        // Any rcSpeed outside these ten codes leaves the second status line empty.
                        if (rcSpeed.equalsIgnoreCase("F0")) {
                            status.append("Forward STOP");
                        } else if (rcSpeed.equalsIgnoreCase("F1")) {
                            status.append("Forward 1");
                        } else if (rcSpeed.equalsIgnoreCase("F2")) {
                            status.append("Forward 2");
                        } else if (rcSpeed.equalsIgnoreCase("F3")) {
                            status.append("Forward 3");
                        } else if (rcSpeed.equalsIgnoreCase("F4")) {
                            status.append("Forward 4");
                        } else if (rcSpeed.equalsIgnoreCase("B1")) {
                            status.append("Backward 1");
                        } else if (rcSpeed.equalsIgnoreCase("B2")) {
                            status.append("Backward 2");
                        } else if (rcSpeed.equalsIgnoreCase("B3")) {
                            status.append("Backward 3");
                        } else if (rcSpeed.equalsIgnoreCase("B4")) {
                            status.append("Backward 4");
                        } else if (rcSpeed.equalsIgnoreCase("B0")) {
                            status.append("Backward STOP");
                        }

                        statusText2.setText(status.toString());
                        break;
                    }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Fills the three editors with the current labels. Save stores only non-empty entries, so
     * clearing a field keeps its old label.
     */
    void showSetSensorValuesDialog() {
        final View view = getWindow().getDecorView().findViewById(android.R.id.content);
        final LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.sensorvalue, (ViewGroup) view.findViewById(R.id.setup_layout_root));
        final EditText et = (EditText) layout.findViewById(R.id.valueTxtEditor1);
        final EditText et2 = (EditText) layout.findViewById(R.id.valueTxtEditor2);
        final EditText et3 = (EditText) layout.findViewById(R.id.valueTxtEditor3);
        et.setText(sensorValue1);
        et2.setText(sensorValue2);
        et3.setText(sensorValue3);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout)
        .setTitle(getString(R.string.valueTitleTxt))
        .setCancelable(true)
        .setPositiveButton(getString(R.string.savetxt), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                            Console.this).edit();
                    String value1 = et.getText().toString();
                    String value2 = et2.getText().toString();
                    String value3 = et3.getText().toString();

                    if (value1.length() > 0) {
                        editor.putString(SENSORVALUE1, value1);
                        // The in-memory label takes effect with the next reading shown.
                        sensorValue1 = value1;
                    }
                    if (value2.length() > 0) {
                        editor.putString(SENSORVALUE2, value2);
                        sensorValue2 = value2;
                    }
                    if (value3.length() > 0) {
                        editor.putString(SENSORVALUE3, value3);
                        sensorValue3 = value3;
                    }
                    // commit writes synchronously, so the labels are stored before the toast
                    // appears.
                    editor.commit();
                    Toast.makeText(Console.this, "Saved All Sensor Values", Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }
            })
            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        builder.show();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fay_rccontroller_main, menu);
        return true;
    }
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // True is returned for every item, so any selection counts as handled whether it matched
        // or not.
        switch (item.getItemId()) {
            case R.id.action_setsensorvalue:
                showSetSensorValuesDialog();
                break;
        }
        return true;
    }

    /*
     * AdMob Codes...
     */
    public static final String MY_ADMOB_INTER_ID = "ca-app-pub-0000000000000000/0000000000";
    private InterstitialAd interstitial;
	/**
	 * Shows the ad only when loading has finished; otherwise the call does nothing.
	 */
	public void displayInterstitial() {

	 // If Ads are loaded, show Interstitial else show nothing.
	 if (interstitial.isLoaded()) {
	    interstitial.show();
	 }
	}
    @Override
    public void onBackPressed() {
        // Exit needs confirmation, and Yes tries the interstitial before finishing the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirmexit))
        .setCancelable(true)
        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	displayInterstitial();
                    Console.this.finish();
                }
            })
            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        builder.show();
    }
}
