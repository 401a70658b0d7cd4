/*
 * Sample client that asks the crypto server for a key slice as long as an image file and then uses
 * it to encrypt the image. It sends an encrypted "name;size" request to port + 1 and listens on
 * port. setData sorts each reply into end of transfer, rejection, or a data block. Blocks are
 * checked by CRC and sequence number, acknowledged, and collected in an Assembler. At the end of
 * transfer saveKey decrypts the data, reads the header, and writes the encrypted image. main polls
 * received, which is set on completion, rejection, decryption failure or a 2-second timeout.
 */
package de.belvivia.encrypter.examples;

import de.belvivia.encrypter.comm.DataReceiver;
import de.belvivia.encrypter.comm.UdpReceiver;
import de.belvivia.encrypter.comm.UdpSender;
import de.belvivia.encrypter.cryptoservice.CryptoServer;
import de.belvivia.encrypter.model.KeyFile;
import de.belvivia.encrypter.model.KeyFiles;
import de.belvivia.encrypter.model.NoKeyAvailableException;
import de.belvivia.encrypter.processors.Assembler;
import de.belvivia.encrypter.processors.EncoderDecoder;
import de.belvivia.encrypter.processors.KeyTransfer;
import de.belvivia.encrypter.tools.CRC;
import de.belvivia.encrypter.tools.HexTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.SocketException;
import java.util.Arrays;

import javax.swing.Timer;

public class CryptoServiceUser implements ActionListener, DataReceiver {
	private final String IMAGE_FILE_PATH = ".\\Tests\\meer50.jpg";
	private final String ENCRYPTED_IMAGE_FILE_PATH = ".\\Tests\\af45e90d3210fa3";
	private final String KEY_PATH = ".\\Tests\\128kB";
	private final String KEY_NAME = "5MB";
	private final EncoderDecoder ed = new EncoderDecoder();
	private UdpReceiver recv;
	private UdpSender sender;
	private final int port = 44444;
	private String host = "127.0.0.1";
	private Assembler assembler = null;
	private byte[] buffer;
	private int expectedBlockCount;
	private final int CONNECTION_TIME_OUT_TIME = 2000 ; //in ms
	private Timer connectionTimeOut;
	private KeyFiles kfs; 
	/**
	 * success, timeout and rejectReason are written before received is set, so main sees their
	 * values once it reads received as true.
	 */
	private static volatile boolean received = false;
	private static boolean success;
	private static boolean timeout;
	private static int rejectReason;

	public static void main(String[] args) {
		try{
			new CryptoServiceUser().execute();
			while (!received) Thread.sleep(100);
			if (success) {
				System.out.println("Request successful");
			} else {
				if (timeout){
					System.out.println("Crypto Service not available.");
				} else {
					switch (rejectReason) {
					case CryptoServer.KEY_UNKNOWN:
						System.out.println("Rejection because unknown key bundle.");
						break;
					case CryptoServer.KEYS_TOO_SHORT:
						System.out.println("Rejection because requested key too long.");
						break;
					case CryptoServer.NO_UNUSED_KEY_AVAILABLE:
						System.out.println("Rejection because no more unused key available.");
						break;
					default:
						System.out.println("Rejection because unknown reason.");
						break;
					}
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		// The receiver is a non-daemon thread blocked in receive, so an explicit exit is needed to
		// end the program.
		System.exit(0);
	}

	public CryptoServiceUser() throws Exception{
		super();
		init();
	}

	private void init() throws Exception {
		connectionTimeOut = new Timer(CONNECTION_TIME_OUT_TIME, this);
		prepareReceiver();
		prepareSender();
	}

	/**
	 * Covers both a request that gets no reply and a gap between blocks, since setData restarts
	 * the timer for each block.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(connectionTimeOut)){
			connectionTimeOut.stop();
			timeout = true;
			received = true;
		}
	}


	private void execute() throws Exception{
		timeout = false;
		File imageFile = new File(IMAGE_FILE_PATH);
		KeyFile kf = KeyFile.takeAsKey(new File(KEY_PATH));
		if (kf != null) {
			kfs = new KeyFiles();
			kfs.put(kf.getId(), kf);
			EncoderDecoder.setup("", kfs);
			// The requested size is the image length in bytes, so the key slice is exactly as long
			// as the data it will encrypt.
			String request = KEY_NAME + ";" + (int) imageFile.length();
			byte[] requestData = ed.encrypt(400L, kf.getKey(), request.getBytes());
			// The timer starts before the send, so a lost request also ends in a timeout.
			connectionTimeOut.start();
			sender.callServer("127.0.0.1",requestData);
		} else {
			throw new NoKeyAvailableException();
		}
				
	}

	public void setData(String host, byte[] data) {
		setData(data);
	}

	/**
	 * Every datagram stops the timer first; the data-block branch starts it again.
	 */
	public void setData(byte[] data) {
		connectionTimeOut.stop();
		// The end-of-transfer marker is checked first, then the rejection prefix, and anything
		// else is treated as a data block.
		if (data.length == KeyTransfer.EOT.length 
				&& Arrays.equals(data, KeyTransfer.EOT)){
			success = true;
			saveKey();
		} else if (data.length > CryptoServer.RESPONSE_ID_LENGTH 
				&& HexTool.byteToString(data, 0, CryptoServer.RESPONSE_ID_LENGTH).equals(CryptoServer.RESPONSE_ID)){
			success = false;
			rejectReason = data[CryptoServer.RESPONSE_ID_LENGTH]; 
			received = true;
		} else {
			//real transmission
			if (assembler == null){
				int dataSize;
				try{ 
					dataSize = HexTool.byteToIntBigEndian(KeyTransfer.POS_KEY_LENGTH, data);
					connectionTimeOut.start();
					assembler = new Assembler(dataSize,  null);
					buffer = new byte[KeyTransfer.BUFFER_SIZE];
					expectedBlockCount = 0;
					success = false;
				} catch (Exception e){
					// If the length cannot be read, the server is asked to break the transfer.
					sender.callServer("Break".getBytes());
				} 
			} else {
				connectionTimeOut.restart();
			}
			int bufferSize = HexTool.byteToIntBigEndian(KeyTransfer.POS_DATA_SIZE, data);
			// The buffer is reallocated whenever a block's data size differs, for example a
			// shorter last block.
			if (bufferSize != buffer.length){
				buffer = new byte[bufferSize];
			}
			System.arraycopy(data, KeyTransfer.POS_BLOCK_START, buffer, 0, buffer.length);
			int currentBlockCount = HexTool.byteToIntBigEndian(KeyTransfer.POS_BLOCK_COUNT, data);
			// The last four bytes of each block carry the CRC, which is compared with
			// CRC.getCRC_32(data, 4).
			int crc = HexTool.byteToIntBigEndian(data.length - 4, data);
			// A block is accepted only if the CRC matches and it is the next expected number, and
			// it is acknowledged with that number. Anything else is answered with "Break".
			if (crc == (int)CRC.getCRC_32(data, 4) 
					&& currentBlockCount == expectedBlockCount){
				assembler.setData(buffer);
				expectedBlockCount++;
				sender.callServer(HexTool.intToByteArray(currentBlockCount));
			} else {
				// confirm invalid data
				sender.callServer("Break".getBytes());
			}
		}
	}

	private void prepareSender() throws SocketException {
		sender = new UdpSender("CSU Sender",host, port + 1);
	}
	
	private void prepareReceiver() throws Exception {
		if (recv != null) recv.kill();
		recv = new UdpReceiver("USC Receiver", port, this);
	}
	
	/**
	 * VALID is sent before decrypting, so the server ends the transfer even if decryption later
	 * fails. After a decryption failure, received is still set so that main stops waiting.
	 */
	private void saveKey(){
		sender.callServer(KeyTransfer.VALID);
		byte[] data = assembler.getData();
		try {
			data = ed.decrypt(data);
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
			received = true;
			return;
		}
		final int KEY_ID_LENGTH = 8;
		final int ENTRY_POINT_LENGTH = 4;
		final int HEADER_LENGTH = KEY_ID_LENGTH + ENTRY_POINT_LENGTH;
		// The header is read little-endian, matching the layout CryptoServer writes: key id at
		// offset 0 and entry point at offset 8.
		long id = HexTool.byteToLongLittleEndian(data, 0);
		int entryPoint = HexTool.byteToIntLittleEndian(KEY_ID_LENGTH, data);
		// For example, 1012 decrypted bytes give a 1000-byte key.
		byte[] pureKey = new byte[data.length - HEADER_LENGTH];
		System.arraycopy(data, HEADER_LENGTH, pureKey, 0, pureKey.length);
		System.out.println("Key id: " + id);		
		System.out.println("Entry point: " + entryPoint + " Length: " + (data.length - HEADER_LENGTH));		
		// The assembler is cleared so that the next data block starts a new transfer.
		assembler = null;
		try{
			File imageFile = new File(IMAGE_FILE_PATH);
			byte[] imgBuffer = new byte[(int) imageFile.length()];
			try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(imageFile))) {
				in.read(imgBuffer);			
			}
			byte[] eData = ed.encrypt(id, pureKey, entryPoint, imgBuffer, imageFile.getName());
			try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(ENCRYPTED_IMAGE_FILE_PATH))) {
				out.write(eData);			
			}			
		} catch(Exception e){
			e.printStackTrace();
		}
		// This is reached even when reading or writing the image fails, because that exception is
		// only printed.
		received = true;
	}


}
