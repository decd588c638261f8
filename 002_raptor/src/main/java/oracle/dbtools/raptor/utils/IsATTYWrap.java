package oracle.dbtools.raptor.utils;

import oracle.dbtools.util.Logger;

import org.fusesource.jansi.internal.CLibrary;

public class IsATTYWrap {

  /**
   * Returns the native isatty result, or 1 when the native call throws, so callers then treat the
   * stream as a terminal.
   */
  public static int isSTDINATTY(){
    int retVal = 1;
    // Falls back to 1 when the native check fails; jansi names no STDIN_FILENO, standard input is descriptor 0
    try{
      retVal =  CLibrary.isatty(0);
    }catch(Throwable t){
      Logger.info(IsATTYWrap.class, t);
    }
    return retVal;
  }
  
  
}
