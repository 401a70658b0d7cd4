/*
 * Holds the current frame id, volatile flags and the UdpSender shared by the sending side and the
 * receiver of the partner's answers. setData sorts each answer: bytes equal to the encoded current
 * frame id acknowledge the frame and set nextFrame, and the VALID and FAIL markers report the
 * outcome. Anything else counts as a break. Every answer sets response and goes on to the
 * ResultReceiver. getSender returns null until setupSender or setHost has run.
 */
package de.belvivia.encrypter.processors;

import de.belvivia.encrypter.comm.DataReceiver;
import de.belvivia.encrypter.comm.UdpSender;
import de.belvivia.encrypter.tools.HexTool;

import java.net.SocketException;
import java.util.Arrays;

/**
 * Transfer state shared by the sending side and the receiver of the partner's answers.
 */
public class TransferControl implements DataReceiver
{
  private final ResultReceiver resultReceiver;
  /**
   * Replaced by a new sender on each setupSender or setHost call.
   */
  private UdpSender sender;
  /**
   * These fields are volatile so that a write by one thread is seen by the other.
   */
  private volatile int frameId;
  private volatile boolean nextFrame;
  private volatile boolean breakSender;
  private volatile boolean waitForResponse;
  private volatile boolean response;
  /**
   * Stays -1 until setTransferResult stores a value; setData never changes it.
   */
  private volatile int transferResult = -1;

  public TransferControl(ResultReceiver rr)
  {
    resultReceiver = rr;
  }

  public void setupSender(String host, int port) throws SocketException
  {
    sender = new UdpSender("Transfer sender", host, port);
  }

  public void setHost(String host, int port) throws SocketException
  {
    setupSender(host, port);
  }

  public UdpSender getSender()
  {
    return sender;
  }

  /**
   * The sender's host is ignored, so answers are sorted the same way whatever their origin.
   */
  public void setData(String host, byte[] data)
  {
    setData(data);
  }

  // An answer of the partner: the acknowledgement of the frame in flight, VALID, FAIL or a break
  public void setData(byte[] data)
  {
    int type;
    // Compared with the frame id current at arrival, so an acknowledgement of an earlier frame
    // falls through to TRANSFER_BREAK.
    if (Arrays.equals(data, HexTool.intToByteArray(frameId))) {
      // Only set to true here; the sending side clears it through setNextFrame.
      nextFrame = true;
      type = ResultReceiver.PARTNER_RESPONSE;
    } else if (Arrays.equals(data, KeyTransfer.VALID)) {
      type = ResultReceiver.TRANSFER_VALID;
    } else if (Arrays.equals(data, KeyTransfer.FAIL)) {
      type = ResultReceiver.TRANSFER_FAILED;
    } else {
      type = ResultReceiver.TRANSFER_BREAK;
    }
    // Set for every answer type, breaks included.
    response = true;
    // The type indexes RESULT_STRINGS, so that array needs an entry for each of the four type
    // constants.
    resultReceiver.setResult(type, ResultReceiver.RESULT_STRINGS[type]);
  }

  public int getFrameId()
  {
    return frameId;
  }

  public void setFrameId(int frameId)
  {
    this.frameId = frameId;
  }

  public boolean isNextFrame()
  {
    return nextFrame;
  }

  public void setNextFrame(boolean nextFrame)
  {
    this.nextFrame = nextFrame;
  }

  public boolean isBreakSender()
  {
    return breakSender;
  }

  public void setBreakSender(boolean breakSender)
  {
    this.breakSender = breakSender;
  }

  public boolean isWaitingForInfo()
  {
    return waitForResponse;
  }

  public void setWaitForResponse(boolean waitForResponse)
  {
    this.waitForResponse = waitForResponse;
  }

  public boolean isResponse()
  {
    return response;
  }

  public void setResponse(boolean response)
  {
    this.response = response;
  }

  public int getTransferResult()
  {
    return transferResult;
  }

  public void setTransferResult(int transferResult)
  {
    this.transferResult = transferResult;
  }
}
