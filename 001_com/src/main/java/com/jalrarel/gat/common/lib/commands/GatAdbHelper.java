/*
 * Opens a fresh socket to the adb server for each command and makes two framed requests. The first
 * switches the connection to the device's transport and the second names the service. Then it
 * streams whatever the device writes to the receiver until end of stream or cancellation. The
 * connect timeout and reply timeout come from DdmPreferences, and the caller's own limit governs
 * the output phase.
 */
package com.jalrarel.gat.common.lib.commands;

import com.android.ddmlib.DdmPreferences;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.IShellOutputReceiver;
import com.android.ddmlib.TimeoutException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Sends a device service such as "remount" or "reboot" through the adb server, the way ddmlib
 * sends its own requests: "host:transport:SERIAL", then the service, each answered OKAY or FAIL.
 */
public class GatAdbHelper {

	public static void executeAdbCommand(InetSocketAddress adbSockAddr, String command, IDevice device,
			IShellOutputReceiver rcvr, int maxTimeToOutputResponse) throws TimeoutException,
			GatAdbCommandRejectedException, GatAdbCommandUnresponsiveException, IOException {
		// A device service name ends with ':' ("remount:", "reboot:bootloader").
		String service = command.indexOf(':') < 0 ? command + ":" : command;
		Socket socket = new Socket();
		try {
			socket.connect(adbSockAddr, DdmPreferences.getTimeOut());
			socket.setSoTimeout(DdmPreferences.getTimeOut());
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			// The transport request must come first; it binds this connection to the device, so
			// the service request that follows runs there.
			request(in, out, "host:transport:" + device.getSerialNumber());
			request(in, out, service);

			// From here the timeout limits each wait for more output, not the whole command, so a
			// command that keeps printing may run longer than maxTimeToOutputResponse.
			socket.setSoTimeout(maxTimeToOutputResponse);
			byte[] buffer = new byte[16384];
			try {
				int count;
				// Ends on end of stream or as soon as the receiver reports itself cancelled; a
				// pending read is not interrupted by cancelling.
				while (!rcvr.isCancelled() && (count = in.read(buffer)) != -1) {
					rcvr.addOutput(buffer, 0, count);
				}
			} catch (SocketTimeoutException e) {
				throw new GatAdbCommandUnresponsiveException();
			}
			rcvr.flush();
		} finally {
			// The socket is closed on every path, including a rejection or timeout.
			socket.close();
		}
	}

	/** Sends one request (4 hex digits of length, then the text) and reads its OKAY or FAIL. */
	private static void request(InputStream in, OutputStream out, String request)
			throws IOException, TimeoutException, GatAdbCommandRejectedException {
		byte[] text = request.getBytes(StandardCharsets.UTF_8);
		// Example: "remount:" is 8 bytes, so it goes out as "0008remount:".
		out.write(String.format("%04x", text.length).getBytes(StandardCharsets.US_ASCII));
		out.write(text);
		out.flush();
		// Used only for readFully, which waits until all bytes arrive or throws EOFException if
		// the server closes early.
		DataInputStream data = new DataInputStream(in);
		try {
			byte[] status = new byte[4];
			data.readFully(status);
			String reply = new String(status, StandardCharsets.US_ASCII);
			if ("OKAY".equals(reply)) {
				return;
			}
			// Any status other than OKAY or FAIL is thrown with the four status characters as its
			// message.
			String message = reply;
			if ("FAIL".equals(reply)) {
				byte[] length = new byte[4];
				data.readFully(length);
				// The FAIL body length is four hex digits; "000c" gives 12 bytes of message.
				byte[] body = new byte[Integer.parseInt(new String(length, StandardCharsets.US_ASCII), 16)];
				data.readFully(body);
				message = new String(body, StandardCharsets.UTF_8);
			}
			throw new GatAdbCommandRejectedException(message);
		} catch (SocketTimeoutException e) {
			throw new TimeoutException();
		}
	}
}
