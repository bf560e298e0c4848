/*
 * Runs the media protocols for one call. setSocketParameters must come first and opens the UDP
 * socket. start then builds the SRTP context, the SrtpRtpSender and a ProgressTracker, wires them
 * to the socket and sets up keys, and stop tears all of it down. Keys come from one of three paths
 * chosen by the account's audio format: a ZRTP handshake that reports back through the
 * ZrtpListener methods, two master keys from the call callback, or fixed byte patterns.
 * setSrtpKeys loads the keys into SRTP, and onKeyExchangeResult reports the outcome to the
 * CallHandler through numeric status codes.
 */
package app.invite;

import audio.AudioManager2;
import app.call2.CallHandler;
import app.call2.CallInfo;
import app.config.SipAccountSettings;
import app.srtp.SrtpKey;
import app.listeners.CallProgressNotifier;
import app.log.Log2;
import app.context.AppPreferences;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import zorg.SRTP;
import zorg.ZRTP;
import zorg.platform.ZrtpListener;
import zorg.platform.android.AndroidPlatform;

/**
 * This class is used to start and manage RTP communications
 * It initiates ZRTP, SRTP and SrtpRtpSender
 */
public final class ProtocolManager implements ZrtpListener
{
  /**
   * Account settings read once at construction; their audio format flags choose the key path in
   * start, stop and onKeyExchangeResult.
   */
  private final SipAccountSettings config;
  private SRTP srtp;
  private ZRTP zrtp;
  private SrtpRtpSender rtpSender;
  /**
   * True between a start that found a socket and the next stop; start still sets it when the
   * master key count is wrong.
   */
  private boolean started = false;
  /**
   * Non-null from setSocketParameters until stop; a second setSocketParameters while it is set is
   * refused with status 99.
   */
  private UdpSocket udpSocket = null;
  /**
   * Created by start and cleared by stop; start attaches it to the socket as its receiver and
   * setSrtpKeys tells it when keys are ready.
   */
  private ProgressTracker protocolSession;
  private final CallHandler extListener;

  public ProtocolManager(CallHandler l) {
    extListener = l;
    config = AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount();
  }

  public final void setSocketParameters( int remotePort, int localPort, String remoteAddress) throws IOException {
    if(udpSocket != null)
    {
      extListener.notifyProtocolStatus( 99, "UDP Socket Parameters already set");
      return;
    }
    try
    {
      Log2.logAt( Log2.infoLevel, "ProtocolManager.setSocketParameters() UDP socket to:" + remoteAddress +":"+remotePort+" local_port="+localPort);
      // protocolSession is still null here, because start creates it only once a socket exists and
      // stop clears both; start later attaches the real receiver with setReceiver.
      udpSocket = new UdpSocket(
          protocolSession,
          remoteAddress,
          remotePort,
          localPort);
    }
    catch(IOException e)
    {
      Log2.logError("ProtocolManager.setSocketParameters() Unable to open UDP Socket", e);
      extListener.notifyProtocolStatus( -2, "Unable to open UDP Socket ex="+e);
      // The failure is reported with status -2 and also rethrown; udpSocket stays null, so the
      // call may be made again.
      throw e;
    }
  }

  public final void start(AudioManager2 audioManager, ZRTP zrtp)
  {
    if(!started) {
      // setSocketParameters must have succeeded first; otherwise status -2 is sent and nothing is
      // built.
      if(udpSocket == null) {
        extListener.notifyProtocolStatus( -2, "UDPSocket start called before parameters set");
        return;
      }

      Log2.logAt( Log2.debugLevel, "Protocol Manager: UDP Socket starting");

      /* Init SRTP */
      srtp = new SRTP(AndroidPlatform.getInstance());
      // The sender shares this SRTP context and is the RTP stack handed to ZRTP below.
      rtpSender = new SrtpRtpSender(srtp);

      this.zrtp = zrtp;

      // Only format three uses ZRTP here; listener and stack are set before zrtp.start so that its
      // callbacks reach this object and its frames go through rtpSender.
      if(config.isAudioFormatThree()) {
        this.zrtp.setListener(this);
        this.zrtp.setRtpStack(rtpSender);
      }

      // The tracker gets the ZRTP object even in the other formats, where no listener or stack is
      // set on it.
      protocolSession = new ProgressTracker(extListener, audioManager.getJitterBuffer(), srtp, this.zrtp);
      udpSocket.setReceiver(protocolSession);
      protocolSession.start();
      udpSocket.start();
      // The sender gets the socket only now, before the ZRTP start or key setup below that may
      // send through it.
      rtpSender.setUdpSocket(udpSocket);

      if(config.isAudioFormatThree()) {
        this.zrtp.start();
      } else if(config.isAudioFormatTwo()) {
        // The callback must supply exactly two SrtpKey entries; the first becomes the send key and
        // salt, the second the receive key and salt.
        Vector mkv = CallInfo.getInstance().getCallback().getMasterKeys();
        if(mkv.size() != 2)
        {
          // With any other count no keys are loaded and no result is reported, yet start still
          // completes.
          Log2.logAt(Log2.infoLevel, "Wrong MasterKeySpec number. " + mkv.size() + " keys");
        }
        else
        {
          SrtpKey mk[] = new SrtpKey[mkv.size()];

          Enumeration e = mkv.elements();
          int idx = 0;
          while(e.hasMoreElements()) {
            mk[idx++] = (SrtpKey) e.nextElement();
          }

          // The boolean from setSrtpKeys becomes the success flag; if it is false the listener
          // gets status -1 with null text.
          this.onKeyExchangeResult(null, this.setSrtpKeys(
              1,
              mk[0].getKey(),
              mk[0].getSalt(),
              mk[1].getKey(),
              mk[1].getSalt()));
        }
      } else {
        // Fixed keys when neither format applies
        byte[] s32 = new byte[32];
        // The same 32-byte key, bytes 64 to 95, and 14-byte salt, bytes 96 to 109, serve both
        // directions.
        for(int i = 0; i < 32; i++)
          s32[i] = (byte) (64+i);
        byte[] s14 = new byte[14];
        for(int i = 0; i < 14; i++)
          s14[i] = (byte) (96+i);

        this.onKeyExchangeResult(null, this.setSrtpKeys(
            1,
            s32,
            s14,
            s32,
            s14));
      }

      started = true;
    } else {
      Log2.logAt( Log2.debugLevel, "UDP Socket start called when already started");
      extListener.notifyProtocolStatus( 99, "Protocols already started");
    }
  }

  public final void resetSession() {
    if(protocolSession != null) {
      protocolSession.reset();
    }
  }

  public final void stop()
  {
    // started is cleared first, so a repeated stop does nothing; all parts are then torn down and
    // nulled so setSocketParameters and start can run again.
    if(started) {
      Log2.logAt( Log2.debugLevel, "UDP Socket stopping");
      started = false;
      udpSocket.close();

      protocolSession.stop();

      srtp.endSession();

      // zrtp is stopped and dropped only in format three; in the other formats the reference
      // stored by start is kept.
      if(config.isAudioFormatThree()) {
        zrtp.stop();
        zrtp = null;
      }

      protocolSession = null;
      rtpSender = null;
      srtp = null;
      udpSocket = null;
    }
  }

  /**
   * Needs zrtp to have been set by start; the trust state shown is true only while zrtp reports
   * both trusted and secure.
   */
  public final void enableEncryption() {
    zrtp.trust();
    CallProgressNotifier.getInstance().setTrustState(zrtp.isTrusted() && zrtp.isSecure());
  }

  public final void disableEncryption() {
    zrtp.untrust();
    CallProgressNotifier.getInstance().setTrustState(zrtp.isTrusted() && zrtp.isSecure());
  }

  public final SrtpRtpSender getRtpStack() {
    return rtpSender;
  }

  // Implementation of ZRTPListener

  /**
   * Set-up protect and unprotect keys when ZRTP Handshake has completed successfully
   *
   * @param keySequence
   * @param srtpSendKey
   * @param srtpSendSalt
   * @param srtpReceiveKey
   * @param srtpReceiveSalt
   */
  @Override
  public final boolean setSrtpKeys(int keySequence, byte[] srtpSendKey, byte[] srtpSendSalt,
      byte[] srtpReceiveKey, byte[] srtpReceiveSalt)
  {
    // The four setters run in order, and the first that fails ends the chain, leaving the later
    // values unset and returning false.
    if(!srtp.setTxMasterKey(srtpSendKey)) {
      Log2.logAt(Log2.warningLevel, "ProtocolManager.startKeyExchange failed to set TX master key");
    } else if(!srtp.setTxMasterSalt(srtpSendSalt)) {
      Log2.logAt(Log2.errorLevel, "ProtocolManager.startKeyExchange failed to set TX master salt");
    } else if(!srtp.setRxMasterKey(srtpReceiveKey)) {
      Log2.logAt(Log2.warningLevel, "ProtocolManager.startKeyExchange failed to set RX master key");
    } else if(!srtp.setRxMasterSalt(srtpReceiveSalt)) {
      Log2.logAt(Log2.warningLevel, "ProtocolManager.startKeyExchange failed to set RX master salt");
    } else {
      // The audio RTP sequence restarts at keySequence, which is 1 on the format-two and fixed-key
      // paths.
      rtpSender.setRtpSequence(keySequence);


      // A return of 0 counts as success; only then is the tracker told keys are ready and the
      // exchange marked active, a flag onKeyExchangeResult clears again on success.
      if(srtp.startNewSession() == 0) {

        protocolSession.onKeysReady();
        protocolSession.setKeyExchangeActive(true);

        return true;
      } else {
        Log2.logAt(Log2.warningLevel, "ProtocolManager.startKeyExchange failed to start SRTP session");
      }
    }
    return false;
  }

  /**
   * Called when key-exchange is complete or not successful
   * Notifies the listener of the result of the key exchange
   *
   * @param chunk
   * @param success
   */
  @Override
  public final void onKeyExchangeResult(String chunk, boolean success) {
    // the media may be stopped (the fields cleared) while the receive thread still hands on a ZRTP result
    ZRTP session = zrtp;
    ProgressTracker tracker = protocolSession;
    // On failure the status is -1 with chunk as text, whether or not the media is still running.
    if(!success) {
      extListener.notifyProtocolStatus(-1,chunk);
    } else if (tracker != null) {
      tracker.setKeyExchangeActive(false);

      // Format three also sends status 0 and then status 1 carrying the SAS string; the other
      // formats report success silently.
      if(config.isAudioFormatThree() && session != null) {
        extListener.notifyProtocolStatus(0, "Protocol Manager, Key Exchange Succeeded");
        extListener.notifyProtocolStatus(1, session.getSasString());

        CallProgressNotifier.getInstance().setTrustState(session.isTrusted() && session.isSecure());
      }
    }
  }

  /**
   * Forwards ZRTP warnings 1 and 2 to the listener; other codes are ignored.
   *
   * @param zrtpError
   */
  @Override
  public final void onSecurityWarning(int zrtpError, String zrtpErrorDescription) {
    switch(zrtpError) {
      case 1:
        extListener.notifySecurityWarning(1, zrtpErrorDescription);
        break;
      case 2:
        extListener.notifySecurityWarning(2, zrtpErrorDescription);
        break;
      default:
        break;
    }
  }
}
