/*
 * Sends byte arrays as single UDP datagrams from one socket bound to any free local port, to a
 * fixed port on either the host given at construction or a host given per call.
 */
package de.belvivia.encrypter.comm;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UdpSender {
	private final DatagramSocket senderSocket;
	private final String host;
	private final int udpSenderPort;

	public UdpSender(String name, String host, int port) throws SocketException {
		super();
		this.host = host;
		udpSenderPort = port;
		senderSocket = new DatagramSocket();
	}

	public void callServer(byte[] data) {
		callServer(host, data);
	}

	/**
	 * The host name is resolved again on every call, and the whole array goes into one datagram.
	 */
	public void callServer(String host, byte[] data) {
		try {
			senderSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), udpSenderPort));
		} catch (Exception e) {
		}
	}

}
