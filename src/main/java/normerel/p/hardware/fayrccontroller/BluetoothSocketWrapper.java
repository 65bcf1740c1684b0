package normerel.p.hardware.fayrccontroller;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One RFCOMM connection, as ConnectThread opens it and ConnectedThread reads and writes it.
 */
public interface BluetoothSocketWrapper {

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	void connect() throws IOException;

	void close() throws IOException;

	BluetoothSocket getUnderlyingSocket();
}
