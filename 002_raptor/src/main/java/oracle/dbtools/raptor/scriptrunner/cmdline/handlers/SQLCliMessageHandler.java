package oracle.dbtools.raptor.scriptrunner.cmdline.handlers;

import oracle.dbtools.raptor.utils.MessageHandler;

/**
 * Shows informational messages on the console
 */
public class SQLCliMessageHandler extends MessageHandler {
  @Override
  public void handleMessage(String message) {
    // One line per message on standard output.
    System.out.println(message);
  }
}
