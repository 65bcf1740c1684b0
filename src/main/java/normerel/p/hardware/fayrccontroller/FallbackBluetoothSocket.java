package normerel.p.hardware.fayrccontroller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

/**
 * ConnectThread's retry: a second RFCOMM socket to the same device, made on channel 1 through the
 * device's hidden createRfcommSocket(int). All calls go to that socket.
 */
public class FallbackBluetoothSocket extends NativeBluetoothSocket {

	public FallbackBluetoothSocket(BluetoothSocket socket) throws FallbackException {
		super(createFallbackSocket(socket));
	}

	private static BluetoothSocket createFallbackSocket(BluetoothSocket socket) throws FallbackException {
		try {
			BluetoothDevice device = socket.getRemoteDevice();
			return (BluetoothSocket) device.getClass()
					.getMethod("createRfcommSocket", int.class)
					.invoke(device, 1);
		} catch (Exception e) {
			throw new FallbackException(e);
		}
	}
}
