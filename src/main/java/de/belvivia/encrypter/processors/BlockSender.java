package de.belvivia.encrypter.processors;

import de.belvivia.encrypter.tools.CRC;
import de.belvivia.encrypter.tools.HexTool;

import javax.swing.Timer;

/**
 * Sends the payload frame by frame. Each send waits until ctrl reports a response or a break.
 * After the last block it sends KeyTransfer.EOT.
 */
public class BlockSender extends Thread
{
  private final byte[] frame = new byte[KeyTransfer.BUFFER_SIZE + KeyTransfer.ADD_DATA_SIZE];
  private byte[] block;
  private Splitter splitter;
  private final byte[] payload;
  private final TransferControl ctrl; 
  
  private final Timer connectionTimeOut;
  
  public BlockSender(byte[] payload, ProgressListener pl, TransferControl ctrl, Timer timer)
  {
    this.payload = payload;
    this.ctrl = ctrl;
    connectionTimeOut = timer;
    init(pl);
  }
  
  private void init(ProgressListener pl)
  {
    splitter = new Splitter(payload, pl);
  }
  

  
  @Override
  public void run()
  {
    // set the nr. of frames
    ctrl.setFrameId(splitter.getBlockCount());
    // prepare first frame to be send
    block = splitter.getNext();
    ctrl.setNextFrame(true); // trigger send process
    while(block != null && !ctrl.isBreakSender()) { // 'run' send/receive loop while data to send available
      // A new frame is built only after the previous one was accepted; otherwise the unchanged
      // frame is sent again.
      if (ctrl.isNextFrame()) {
    	buildFrame(ctrl.getFrameId(), payload.length, block);
      }
      ctrl.setWaitForResponse(true);
      ctrl.setResponse(false);
      ctrl.setNextFrame(false);
      ctrl.getSender().callServer(frame); // send frame
      connectionTimeOut.restart(); // reset/restart timeout
      waitForResponse(); // busy wait for server response
      if (ctrl.isNextFrame()) {
    	// The id is read before getNext, in the same order as for the first block.
    	ctrl.setFrameId(splitter.getBlockCount());
        block = splitter.getNext();
      }
    }
   
    if(block == null && !ctrl.isBreakSender()) {
      ctrl.setWaitForResponse(true);
      ctrl.setResponse(false);
      ctrl.getSender().callServer(KeyTransfer.EOT); // last frame has been send, send EOT
      connectionTimeOut.restart(); // reset/restart timeout
      waitForResponse(); // busy wait for server response
    }
  }
  
  /**
   * The frame buffer is reused. A shorter block leaves earlier bytes behind it, so the data-size
   * field tells how many bytes count. The CRC is written last so it covers the finished fields.
   */
  private void buildFrame(int id, int keySize, byte[] block)
  {
    // Frame: id (4 bytes), block-size/key-size (4 bytes), nr. of bytes (4 bytes), data (block size), CRC (4 bytes)
    System.arraycopy(block, 0, frame, KeyTransfer.POS_BLOCK_START, block.length);
    HexTool.insertIntBigEndianAt(id, KeyTransfer.POS_BLOCK_COUNT, frame);
    HexTool.insertIntBigEndianAt(keySize, KeyTransfer.POS_KEY_LENGTH, frame);
    HexTool.insertIntBigEndianAt(block.length, KeyTransfer.POS_DATA_SIZE, frame);  
    int crc = (int)CRC.getCRC_32(frame, 4);
    HexTool.insertIntBigEndianAt(crc, frame.length - 4, frame);
  }

  /**
   * Polls every 50 ms. Interrupts are swallowed, so only a response or a break ends the wait.
   */
  private void waitForResponse()
  {
    while(!ctrl.isResponse() && !ctrl.isBreakSender()) {
      try {
        sleep(50);
      } catch (InterruptedException e) {}
    }
  }
}
