/*
 * Callback interface with one method for start and one for stop.
 */
package app.invite;

public interface ProtocolCallback
{
  public void onStarted();
  public void onStopped();
}
