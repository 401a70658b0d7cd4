/*
 * Answers encrypted UDP key requests: it replies through TransferControl on port and listens on
 * port + 1. setData accepts a request only if it is shorter than 80 bytes, is encrypted, and uses
 * a key id that kfs holds, and only while cryptoKeyId is set and known. The request is decrypted
 * and split into a bundle name and a size. startTransfer builds a header plus a wrapped key slice
 * and encrypts it with the cryptoKeyId key. It then sends the slice with BlockSender while
 * incoming datagrams go to TransferControl, and polls until a result or a break. A rejection is
 * sent as RESPONSE_ID followed by one reason byte.
 */
package de.belvivia.encrypter.cryptoservice;

import de.belvivia.encrypter.comm.DataReceiver;
import de.belvivia.encrypter.comm.UdpReceiver;
import de.belvivia.encrypter.model.EntryPointSupplier;
import de.belvivia.encrypter.model.KeyFiles;
import de.belvivia.encrypter.processors.BlockSender;
import de.belvivia.encrypter.processors.EncoderDecoder;
import de.belvivia.encrypter.processors.ResultReceiver;
import de.belvivia.encrypter.processors.TransferControl;
import de.belvivia.encrypter.tools.HexTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.Timer;

/**
 * Server to provide encrypted parts of randomly generated key bundles.
 * The client sends an encrypted request containing the key bundle name and the requested size.
 * The server answers with the requested key part or with a rejection reason.
 * The server must be started before clients connect.
 */
public class CryptoServer implements DataReceiver, ActionListener, ResultReceiver {
	/**
	 * Rejection replies are this text followed by one reason byte, 22 bytes in all, and clients
	 * recognise them by this prefix.
	 */
	public static final String RESPONSE_ID = "CryptoServiceResponse";
	public static final int RESPONSE_ID_LENGTH = RESPONSE_ID.length();
	public static final int NO_REJECTION = 0;
	public static final int KEY_UNKNOWN = 1;
	public static final int KEYS_TOO_SHORT = 2;
	public static final int NO_UNUSED_KEY_AVAILABLE = 3;
	/**
	 * Static and shared: while it is null, or its key is not in kfs, every request is dropped
	 * without any reply.
	 */
	private static Long cryptoKeyId = null;
	private UdpReceiver recv;
	/**
	 * Set only by createInstance, and newPort works on it, so createInstance must run before
	 * newPort.
	 */
	private static CryptoServer cs;
	private final KeyFiles kfs;
	private final EncoderDecoder ed = new EncoderDecoder();
	private final int CONNECTION_TIME_OUT_TIME = 2000 ; //in ms
	private BlockSender blockSender = null;
	private Timer connectionTimeOut;
	private TransferControl transferControl;
	private int port;
	private final EntryPointSupplier eps;
	/**
	 * Requests of 80 bytes or more are ignored without a reply.
	 */
	private final int MAX_REQUEST_LENGTH = 80;
	private int rejectionReason = NO_REJECTION;

	public static void createInstance(KeyFiles kfs, int port, EntryPointSupplier eps) throws Exception{
		cs = new CryptoServer(kfs, port, eps);
	}

	/**
	 * Constructor.
	 * @param kfs - KeyFiles instance containing the available random generated key bundles
	 * @param port - UDP port number to use
	 * @param eps - entry point supplier to be used
	 */
	public CryptoServer(KeyFiles kfs, int port, EntryPointSupplier eps) throws Exception {
		super();
		this.kfs = kfs;
		this.port = port;
		this.eps = eps;
		init();
	}
	
	public static void setCryptoKeyId(Long id){
		cryptoKeyId = id;
	}
	
	public static Long getCryptoKeyId(){
		return cryptoKeyId;
	}
	
	public static void newPort(int port) {
		cs.changePort(port);
	}
	
	/**
	 * Replies later go to the new port because each request calls setHost(host, port), and the
	 * receiver is rebuilt on the new port + 1.
	 */
	private void changePort(int port) {
		this.port = port;
		initCommunication();
	}

	private void init() throws Exception {
		EncoderDecoder.setup("", kfs);
		transferControl = new TransferControl(this);
		// No host is known yet, and setData sets it from the sender of each request.
		transferControl.setupSender(null, port);
		connectionTimeOut = new Timer(CONNECTION_TIME_OUT_TIME, this);
		initCommunication();
	}
	
	public void setData(byte[] data) {
		// Requests are only handled via setData(String, byte[]).
	}

	/**
	 * Receive method called by UDP receiver which parses the request data and starts the transfer
	 * @param host - sender host
	 * @param data - request data
	 */
	public synchronized void setData(String host, byte[] data) {
		try{
			transferControl.setHost(host,port);
		} catch (Exception e){}
		// The reason is reset so that one left over from the previous request is not sent again.
		rejectionReason = NO_REJECTION;
		if (data.length < MAX_REQUEST_LENGTH){
			if (EncoderDecoder.isEncrypted(data)){
				try {
					long id = EncoderDecoder.getKeyId(data);
					if (kfs.containsKey(id) && cryptoKeyId != null
							&& kfs.containsKey(cryptoKeyId)) {
						parseRequestAndStartTransfer(host, data);
					}
				} catch (Exception e) {
				}
				// A reply is sent only when parsing set a reason; requests without ';', with a
				// token count other than 2, or with an unparsable size get no reply.
				if (rejectionReason != NO_REJECTION) {
					byte[] res = new byte[RESPONSE_ID_LENGTH + 1];
					System.arraycopy(RESPONSE_ID.getBytes(), 0, res, 0, RESPONSE_ID_LENGTH);
					res[RESPONSE_ID_LENGTH] = (byte) rejectionReason;
					transferControl.getSender().callServer(res);
				}
			}
		}
	}

	private void parseRequestAndStartTransfer(String host, byte[] data) throws Exception {
		data = ed.decrypt(data);
		String request = new String(data);
		if (request.contains(";")) {
			StringTokenizer tokens = new StringTokenizer(request,";");
			// StringTokenizer skips empty tokens, so "a;;5" also counts as two tokens.
			if (tokens.countTokens() == 2) {
				String keyBundleName = tokens.nextToken();
				int size = Integer.parseInt(tokens.nextToken());
				Long id = kfs.getKeyIdByKeyName(keyBundleName);
				if (id != null){
					byte[] pureKey = kfs.get(id).getPureKeyData();
					// The slice wraps around, so any size up to the full key length is allowed.
					if (pureKey.length >= size) {
						startTransfer(host, id, pureKey, size);
					} else {
						//rejection
						rejectionReason = KEYS_TOO_SHORT;
					}
				} else {
					//rejection
					rejectionReason = KEY_UNKNOWN;
				}
			}
		}
	}
	
	private void startTransfer(String host, long id, byte[] key, int size) throws Exception {
		transferControl.setHost(host, port);
		final int KEY_ID_LENGTH = 8;
		final int ENTRY_POINT_LENGTH = 4;
		final int HEADER_LENGTH = KEY_ID_LENGTH + ENTRY_POINT_LENGTH;
		// The layout is an 8-byte key id and a 4-byte entry point, both little-endian, followed by
		// size key bytes.
		byte[] keyData = new byte[size + HEADER_LENGTH];
		// A null entry point from the supplier results in the NO_UNUSED_KEY_AVAILABLE rejection.
		Integer entryPoint = eps.getEntryPoint(id, key);
		if (entryPoint != null) {
			HexTool.insertLongLittleEndianAt(id, 0, keyData);
			HexTool.insertIntLittleEndianAt(entryPoint, KEY_ID_LENGTH, keyData);
			// The copy wraps to index 0 at the end of the key. For example, with key length 10,
			// entry 8 and size 4 it copies bytes 8, 9, 0 and 1, and entryPoint ends at 2.
			for (int i = 0; i < size; i++) {
				keyData[i + HEADER_LENGTH] = key[entryPoint++];
				entryPoint = entryPoint == key.length ? 0 : entryPoint;
			}		
			// entryPoint now holds the position after the last copied byte, and that value is what
			// is passed to encrypt.
			keyData = ed.encrypt(entryPoint, 
					kfs.get(cryptoKeyId).getKey(), 
					keyData, 
					"---");
			// During the transfer, datagrams such as block acknowledgements go to transferControl
			// and are not parsed as requests.
			recv.setDataReceiver(transferControl);
			transferControl.setBreakSender(false); 							//to avoid transferControl.isBreakSender() while 
			transferControl.setTransferResult(-1);							//waiting on transfer result with blockSender in use.
			// The timer is stopped by setResult; if it fires instead, actionPerformed sets the
			// break flag that ends the wait below.
			connectionTimeOut.start();
			blockSender = new BlockSender(keyData, null, transferControl, connectionTimeOut);
			blockSender.start();
			// This loop runs inside synchronized setData, so the calling thread is held until
			// setResult stores 0 or 1 or a timeout sets the break flag.
			while (transferControl.getTransferResult() == -1 && !transferControl.isBreakSender()){
				try{
					Thread.sleep(50);
				} catch (Exception e1){}
			}
			// The request handler is restored on recv, which may be a new receiver if a timeout
			// rebuilt it.
			recv.setDataReceiver(this);
		} else {
			//rejection
			rejectionReason = NO_UNUSED_KEY_AVAILABLE;
		}
	}
			
	/**
	 * Kills any old receiver and listens on port + 1. A bind failure is only printed.
	 */
	private void initCommunication(){
		if (recv != null){
			recv.kill();
		}
		try{
			recv = new UdpReceiver("Crypto Server", port + 1, transferControl);
			recv.setDataReceiver(this);
		} catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * A timeout breaks any pending transfer. If a sender was running or info was awaited, the
	 * receiver is rebuilt, which also gives requests back to this class.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(connectionTimeOut)){
			connectionTimeOut.stop();
			transferControl.setBreakSender(true);
			if (blockSender != null || transferControl.isWaitingForInfo()){
				if (blockSender != null){
					blockSender.interrupt();
					blockSender = null;
				}
				initCommunication();
			}
		}
	}

	
	/**
	 * Only TRANSFER_FAILED (result 1) and TRANSFER_VALID (result 0) end the wait loop in
	 * startTransfer. Every case stops the timeout.
	 */
	public void setResult(int result, String info) {
		switch (result){
		case PARTNER_RESPONSE:
			connectionTimeOut.stop();
			break;
		case TRANSFER_FAILED:
			connectionTimeOut.stop();
			transferControl.setTransferResult(1);
			break;
		case TRANSFER_VALID:
			connectionTimeOut.stop();
			transferControl.setTransferResult(0);
			break;
		case TRANSFER_BREAK:
			connectionTimeOut.stop();
			break;
		}
	}
}
