package normerel.p.hardware.fayrccontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Scans for Bluetooth devices, lists the ones found, connects to the selected one over RFCOMM and
 * then starts the Console activity.
 */
public class FayRCControllerMainActivity extends Activity implements View.OnClickListener{
	ListView devicelistView;
	private AdView adView;
	public static final String MY_ADMOB_PUBLISHER_ID = "ca-app-pub-0000000000000000/0000000000";
	
	private BluetoothReceiver mBluetoothReceiver=null;
	private BluetoothAdapter mBluetoothAdapter = null;
	ProgressDialog pdialog;
	
	/**
	 * Both the client socket and the server record use this UUID, so the two ends must agree on
	 * it.
	 */
	private static final UUID MY_UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a6");
	
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Service record name that AcceptThread registers.
	 */
	private static final String NAME = "FerrariBluetooth";
	private TextView tv_result;
	
	/**
	 * when the console closed
	 */
	public static final int FINISH_RESPONSE=2; 
	
	private List<BluetoothDevice> recvDevice;
	ArrayList<String> devicelistDetail;
	
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.main);
        makeAds();
        initBluetooth();
    }
    
    /**
     * initial bluetooth
     */
    private void initBluetooth(){
        
        // A new scanning dialog is shown on every call, including rescans and the re-entry after
        // enabling Bluetooth.
        pdialog = ProgressDialog.show(this, "Please Wait","Scanning...", true);
        pdialog.setCancelable(true);
        pdialog.show();
        
        mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth. The method returns before the
        // list, text view and receiver are set up.
        if(mBluetoothAdapter==null){
        	pdialog.dismiss();
        	//alert to person there has no Bluetooth device
        	AlertDialog.Builder builder = new AlertDialog.Builder(FayRCControllerMainActivity.this);
            builder.setMessage("No bluetooth device available,exit?")
                   .setCancelable(false)
                   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                             FayRCControllerMainActivity.this.finish();
                       }
                   })
                   .setNegativeButton("No", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }
        // While Bluetooth is off, setup is deferred. onActivityResult calls initBluetooth again
        // after the user enables it, or finishes the activity if they decline.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            //when back,onActivityResult method will call with intent parameter.
        } else {
        	devicelistView =(ListView) this.findViewById(R.id.bluetoothdevicelist);
        	
        	recvDevice = new ArrayList<BluetoothDevice>();
        	devicelistDetail = new ArrayList<String>();
        	
        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,devicelistDetail);
        	devicelistView.setAdapter(adapter);
        	devicelistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {   // 為ListView安排一個事件監聽器
            	public  void  onItemClick(AdapterView<?>  parent,  View  view,  int  position,  long  id)  {
            		// A final copy of position so the dialog's inner listener can capture it.
            		final int pos=position;
            		new AlertDialog.Builder(FayRCControllerMainActivity.this)
            		.setTitle("Connect to this device ?")
            		.setCancelable(false)
            		.setPositiveButton("OK",new DialogInterface.OnClickListener() {           			
            			public void onClick(DialogInterface dialog, int which) {
            				//create a thread to connect to this device
            				mConnectThread = new ConnectThread(recvDevice.get(pos));
            				mConnectThread.start();
                    		Log.d("normerel", "connected to " + recvDevice.get(pos).getName());
            				
            			}
            		})
            		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {           			
            			public void onClick(DialogInterface dialog, int which) {
            				
            				
            			}
            		})
            		.show();
            	}  
            	});
        	
        	View rescanbuttview  = this.findViewById(R.id.ScanAgainButton);
        	rescanbuttview.setOnClickListener(this);
        	
        	tv_result=(TextView)this.findViewById(R.id.maintextview);
        	tv_result.setText("bluetooth adapter="+mBluetoothAdapter.getName()+", macaddress="+mBluetoothAdapter.getAddress() + "\n" );
        	
        	// Scan modes other than these three append nothing.
        	switch(mBluetoothAdapter.getScanMode()){
	        	case BluetoothAdapter.SCAN_MODE_NONE:
	        		tv_result.append("SCAN_MODE_NONE=");
	        		break;
	        	case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
	        		tv_result.append("SCAN_MODE_CONNECTABLE=");
	        		break;
	        	case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
	        		tv_result.append("SCAN_MODE_CONNECTABLE_DISCOVERABLE=");
	        		break;
        	}
        	switch(mBluetoothAdapter.getState()){
		        case BluetoothAdapter.STATE_OFF:
		        	tv_result.append("STATE_OFF\n");
		        	break;
		        case BluetoothAdapter.STATE_TURNING_ON:
		        	tv_result.append("STATE_TURNING_ON\n");
		        	break;
		        case BluetoothAdapter.STATE_ON:
		        	tv_result.append("STATE_ON\n");
		        	break;
		        case BluetoothAdapter.STATE_TURNING_OFF:
		        	tv_result.append("STATE_TURNING_OFF\n");
        	}
        	// Paired devices are only shown in the text view. The selectable list is filled from
        	// discovery.
        	Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        	// If there are paired devices
        	if (pairedDevices.size() > 0) {
				tv_result.append("registered bluetooth device(s) :\n");
				// Loop through paired devices
				for (BluetoothDevice device : pairedDevices) {
					// Add the name and address to the result text
					tv_result.append(device.getName() + "(" + device.getAddress() + " "+ device.getBluetoothClass()+")\n");
				}
			} else {
				tv_result.append("No registered bluetooth device"+"\n");
			}	
	            mBluetoothReceiver = new BluetoothReceiver();
	            // Only ACTION_FOUND is registered, so onReceive is called once per device found.
	            registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
	            mBluetoothAdapter.startDiscovery();
        	    tv_result.append("start scanning...\n");
        }  
       
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
    	super.onConfigurationChanged(newConfig);
    	// Binds the rescan button to this activity's onClick again.
    	View rescanbuttview  = this.findViewById(R.id.ScanAgainButton);
    	rescanbuttview.setOnClickListener(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
    	// Request codes: REQUEST_ENABLE_BT (1) for the enable prompt, FINISH_RESPONSE (2) for the
    	// Console activity.
    	switch(requestCode){
	    	case REQUEST_ENABLE_BT:
	    		Log.d("normerel","resultCode:"+resultCode);
	    		//when the trun on notice disappear,press OK resultCode = -1,press cancel resultCode = 0
	    		if(pdialog!=null && pdialog.isShowing())
	    			pdialog.dismiss();
	    		// RESULT_OK is -1 and RESULT_CANCELED is 0. Any other code leaves the activity as
	    		// it is.
	    		if(resultCode==Activity.RESULT_OK){
	        		//bluetooth opened
	    			//round again to scan the device
	        		this.initBluetooth();
	        	}else if (resultCode==Activity.RESULT_CANCELED){
	        		//bluetooth not opened
	        		this.finish();
	        	}
	    		break;
	    	// The Console activity has returned. Its result code is ignored: the receiver is
	    	// unregistered and this activity closes.
	    	case FINISH_RESPONSE:
	    		//intent from the console in this case
	    		//disable the bluetooth receiver
	    		this.unregisterReceiver(this.mBluetoothReceiver);
	    		this.mBluetoothReceiver = null;
	    		this.finish();
	    		break;
    	}
    }
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	if(mBluetoothReceiver!=null)
    		this.unregisterReceiver(mBluetoothReceiver);
    }
    
    //when the scan again button pressed
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ScanAgainButton:
			//clean the first and initial again
			if(mBluetoothReceiver!=null)
				this.unregisterReceiver(mBluetoothReceiver);
			mBluetoothReceiver = null;
			tv_result.setText("Reset");
			// Both lists are cleared together so their indices stay aligned.
			devicelistDetail.clear();
			recvDevice.clear();
			
			
			this.initBluetooth();
			
			break;
		}
		
	}
	
	//TODO find out the service uuid then connect
	class BluetoothReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            // Any broadcast, including the first discovered device, closes the scanning dialog.
            if(pdialog!=null && pdialog.isShowing())
    			pdialog.dismiss();
            if(BluetoothDevice.ACTION_FOUND.equals(action)){
                 BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                 String detail = device.getName()+" ("+device.getAddress()+")";
                 Log.d("normerel","device:"+detail);
                 // Devices are deduplicated by the "name (address)" text. recvDevice and
                 // devicelistDetail are appended together so that list position pos maps to
                 // recvDevice.get(pos) in the item click handler.
                 if(!devicelistDetail.contains(detail)){
                	 recvDevice.add(device);
	                 devicelistDetail.add(detail); 
	                 // The adapter holds devicelistDetail itself rather than a copy, so it is told
	                 // that its data changed and the list shows the added row.
	                 ((ArrayAdapter<?>) devicelistView.getAdapter()).notifyDataSetChanged();
                 }
            }else{
            	Toast.makeText(FayRCControllerMainActivity.this, "No device found !!", Toast.LENGTH_SHORT).show();
            }

		}
	}
	// thread of client(compete for connection with the server)
    private ConnectThread mConnectThread = null;
    private class ConnectThread extends Thread {
    	private BluetoothSocketWrapper mmSocket;
        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            // Get a BluetoothSocket to connect with the given BluetoothDevice
            try {
                // MY_UUID is the app's UUID string, also used by the server code
            	
                tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
                Log.d("normerel", "created rf comm");
                
            } catch (Exception e) { 
            	Log.e("normerel", "create rf comm err :"+e.toString());
            }
            // If the socket could not be created, tmp is still null here and is wrapped as is.
            mmSocket = new NativeBluetoothSocket(tmp);
        }
     
        public void run() {
            // Cancel discovery because it will slow down a connection
            mBluetoothAdapter.cancelDiscovery();
            // Connect the device through the socket. This will block
            // until it succeeds or throws an exception
            try {
                // Connect the device through the socket (blocking)
            	mmSocket.connect();
                Log.d("normerel", "mmSocket connect call");
                
            } catch (IOException connectException) {
            	// Unable to connect; retry with the fallback socket
            	Log.e("normerel", "mmSocket connect err :"+connectException.toString());
            	try {
            		// Retry path: wrap the same underlying socket in the fallback type, wait 500
            		// ms, then connect again. Any failure here ends the thread, so startConsole is
            		// never reached.
            		mmSocket = new FallbackBluetoothSocket(mmSocket.getUnderlyingSocket());
                    Thread.sleep(500);
                    // This call blocks until the fallback socket connects or throws.
                    mmSocket.connect();
                    Log.d("normerel", "mmSocket connect call");
                } catch (FallbackException e1) {
                    Log.e("BT", "Could not initialize FallbackBluetoothSocket classes.", e1);
                    return;
                } catch (InterruptedException e1) {
                    Log.e("BT", e1.getMessage(), e1);
                    return;
                } catch (IOException e1) {

                    // Unable to connect; get out
                    Log.e("BT", "Fallback failed. Cancelling.", e1);
                    cancel();

                    return;
                }
            }
            
            // Do work to manage the connection (in a separate thread)
            startConsole(mmSocket);
        }
     
        /** Will cancel an in-progress connection, and close the socket */
        public void cancel() {
            try {
            	mmSocket.close();
            } catch (IOException e) { }
        }
    }
    /**
     * Called from ConnectThread.run, so this runs on that worker thread. The Console result comes
     * back through onActivityResult under FINISH_RESPONSE.
     */
    private void startConsole(BluetoothSocketWrapper socket){
    	//when this thread started,the activity must display that response from the other device
    	//at first create a thread to handle coming message
    	//then start the Console activity
    	new ConnectedThread(socket);
    	
    	
    	Intent i = new Intent(this, Console.class);
    	
    	startActivityForResult(i,FINISH_RESPONSE);
    }
    
    // thread of server(compete for connection with the client)
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;
     
        public AcceptThread() {
            // Use a temporary object that is later assigned to mmServerSocket,
            // because mmServerSocket is final
            BluetoothServerSocket tmp = null;
            try {
                // MY_UUID is the app's UUID string, also used by the client code
                tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
            } catch (IOException e) { }
            // Stays null if listening threw.
            mmServerSocket = tmp;
            tv_result.append("initial server service " + "\n");
        }
     
        public void run() {
            BluetoothSocket socket = null;
            // Keep listening until exception occurs or a socket is returned
            while (true) {
                try {
                    // accept() blocks until a client connects or the server socket is closed.
                    // Closing it from cancel() makes accept throw, which ends the loop.
                    socket = mmServerSocket.accept();
                    tv_result.append("accepted !!! " + "\n");
                } catch (IOException e) {
                    break;
                }
                // If a connection was accepted
                if (socket != null) {
                    try {
                        // The server socket is closed after the first accepted connection, so only
                        // one client is accepted.
                        mmServerSocket.close();
                        tv_result.append("close sever socket " + "\n"); 
                    } catch (Exception e) {
                        
                    }
                    break;
                }
            }
        }
     
        /** Will cancel the listening socket, and cause the thread to finish */
        public void cancel() {
            try {
                mmServerSocket.close();
                tv_result.append("close sever socket " + "\n");
            } catch (IOException e) { }
        }
    }
    
    /***********set the method of ads*/
    private void makeAds(){
    	// Banner ad added to the ads1 layout. This runs before initBluetooth in onCreate.
    	adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(MY_ADMOB_PUBLISHER_ID);
		//set ads view
		LinearLayout layout = (LinearLayout) findViewById(R.id.ads1);
		layout.addView(adView);	
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
    }
    
    
}
