/*
 * Passes each BluetoothSocketWrapper call straight to the BluetoothSocket it was built with, so
 * ConnectedThread can use a first socket or FallbackBluetoothSocket's channel-1 socket the same
 * way; getUnderlyingSocket returns that socket itself.
 */
package normerel.p.hardware.fayrccontroller;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The socket that ConnectThread made, used as it is.
 */
public class NativeBluetoothSocket implements BluetoothSocketWrapper {
	/**
	 * Set once in the constructor; every call goes to it.
	 */
	private final BluetoothSocket socket;

	public NativeBluetoothSocket(BluetoothSocket socket) {
		this.socket = socket;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	public void connect() throws IOException {
		socket.connect();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	@Override
	public BluetoothSocket getUnderlyingSocket() {
		return socket;
	}
}
