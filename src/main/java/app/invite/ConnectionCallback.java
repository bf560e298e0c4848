/*
 * Callback interface with one method for connecting and one for disconnecting.
 */
package app.invite;

public interface ConnectionCallback
{
  public void onConnected();
  public void onDisconnected();
}
