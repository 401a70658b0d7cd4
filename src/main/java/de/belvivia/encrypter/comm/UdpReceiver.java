/*
 * Listens on one UDP port on its own thread, which the constructor starts. Each datagram's bytes
 * and the sender's address go to the current DataReceiver, on a new thread per packet. The packet
 * buffer is reused, so each payload is copied before it is handed off. kill() sets the stop flag
 * and closes the socket, which ends the blocking receive.
 */
package de.belvivia.encrypter.comm;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpReceiver extends Thread{
	private DatagramSocket receiverSocket;
	private DatagramPacket incommingPackage;
	private final int RECEIVER_BUFFER_SIZE = 32768; 
	private final int udpReceiverPort;
	private DataReceiver dataReceiver;
	private boolean killed = false; 
	private String receiverName = "";
	
	public UdpReceiver(int port, DataReceiver recv) throws Exception{
		this("", port, recv);
	}	

	public UdpReceiver(String name, int port, DataReceiver recv) throws Exception{
		super();
		receiverName = name;
		udpReceiverPort = port;
		dataReceiver = recv;
		init();
	}

	private void init() throws Exception {
		receiverSocket = new DatagramSocket(udpReceiverPort);
		// A timeout of 0 makes receive block with no limit, so only closing the socket in kill()
		// ends a wait.
		receiverSocket.setSoTimeout(0);
		receiverSocket.setReceiveBufferSize(RECEIVER_BUFFER_SIZE);
		incommingPackage = new DatagramPacket(new byte[RECEIVER_BUFFER_SIZE], RECEIVER_BUFFER_SIZE);
		setName("UDP receiver service.");
		start();
	}
	
	public void setDataReceiver(DataReceiver dataReceiver){
		this.dataReceiver = dataReceiver;
	}
		
	@Override
	public void run() {
		while (!killed){
			provideService();
		}
	}

	private void provideService() {
		try{
			receiverSocket.receive(incommingPackage);
			if (!killed){
				// The copy is needed because the next receive overwrites the shared packet buffer
				// while the handler thread may still be reading.
				final byte[] data = new byte[incommingPackage.getLength()];
				System.arraycopy(incommingPackage.getData(), 0, data, 0, data.length);
				final String host = incommingPackage.getAddress().getHostAddress();
				// Each packet gets its own handler thread, so a slow setData does not stall
				// receiving, but handlers for different packets can run at the same time.
				Thread th = new Thread(){
					@Override
					public void run(){
						dataReceiver.setData(host, data);
					}
				};
				th.start();
			}		
		} catch (Exception e){
		}				
	}

	/**
	 * Closing the socket makes the blocked receive throw; provideService swallows that, and run
	 * then sees killed and ends.
	 */
	public void kill() {
		killed = true;
		receiverSocket.close();
		interrupt();
	}

}
