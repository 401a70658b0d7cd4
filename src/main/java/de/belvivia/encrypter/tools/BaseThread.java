package de.belvivia.encrypter.tools;

/**
 * Thread doing its task again and again, sleeping the given time in between.
 */
public abstract class BaseThread extends Thread {
  private int sleepTime;

  public void setSleepTime(int ms) {
    sleepTime = ms;
  }

  public abstract void doTask();

  @Override
  public void run() {
    while (true) {
      doTask();
      try {
        sleep(sleepTime);
      } catch (InterruptedException e) {
        return;
      }
    }
  }
}
