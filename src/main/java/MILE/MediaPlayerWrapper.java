/*
 * Holds one MIDP Player. stopPlayer stops it if started and deallocates it, ignoring errors;
 * closePlayer also closes it and drops the reference. Both return false only when no player is
 * set.
 */
package MILE;

import javax.microedition.media.Player;

public final class MediaPlayerWrapper
{
  Player player;
  
  
  final boolean stopPlayer ()
  {
    if ( player == null ) return false;
    
    try
    {
      try { if ( player.getState() == Player.STARTED ) { player.stop(); } } catch ( Exception ex ) {}
      
      try { player.deallocate(); }
      catch ( Exception ex ) {}
      
      return true;
    }
    catch ( Exception ex )
    {
      return false;
    }
  }
  
  
  final boolean closePlayer ()
  {
    boolean success = stopPlayer();
    if ( !success ) return false;
    
    try
    {
      player.deallocate();
      player.close();
      player = null;
    }
    catch ( Exception ex )
    {
    }
    
    return true;
  }
}
