package normerel.p.hardware.fayrccontroller;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sends to and receives from the car over the connection that ConnectThread opened. The main
 * activity hands the connection on with ConnectedThread(socket); the Console's ConnectedThread()
 * then works on that same connection.
 */
public class ConnectedThread extends Thread {
	private static volatile BluetoothSocketWrapper connection;

	private final BluetoothSocketWrapper mmSocket;
	/** What has arrived since the last read(). */
	private final StringBuilder received = new StringBuilder();

	public ConnectedThread(BluetoothSocketWrapper socket) {
		connection = socket;
		mmSocket = socket;
	}

	public ConnectedThread() {
		this(connection);
	}

	/** Receives until the connection closes. */
	public void run() {
		byte[] buffer = new byte[1024];
		try {
			InputStream in = mmSocket.getInputStream();
			int bytes;
			while ((bytes = in.read(buffer)) != -1) {
				synchronized (received) {
					received.append(new String(buffer, 0, bytes));
				}
			}
		} catch (IOException e) {
			Log.e("normerel", "connection lost :" + e.toString());
		}
	}

	/** Returns what has arrived since the last call, "" when nothing has. */
	public String read() {
		synchronized (received) {
			String data = received.toString();
			received.setLength(0);
			return data;
		}
	}

	public void write(byte[] bytes) {
		try {
			mmSocket.getOutputStream().write(bytes);
		} catch (IOException e) {
			Log.e("normerel", "write err :" + e.toString());
		}
	}

	/** Closes the connection. */
	public void cancel() {
		try {
			mmSocket.close();
		} catch (IOException e) { }
	}
}
