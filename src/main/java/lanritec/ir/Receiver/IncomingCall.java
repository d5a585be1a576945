/*
 * Pauses the app's music player when the phone rings or a call goes off-hook. Each broadcast
 * received registers phoneListener with the TelephonyManager. On a ringing or off-hook state with
 * a reported number, that listener sends a lanritec.app.pause broadcast addressed to
 * MusicPlayerReceiver, using the context saved by the latest onReceive.
 */
package lanritec.ir.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class IncomingCall extends BroadcastReceiver {


    Context context;
    TelephonyManager telManager;
    private boolean startedCall = false;


    /**
     * The context is stored before listen is called so the listener's later broadcasts go through
     * the most recent one; listen is repeated on every broadcast with the same listener instance.
     */
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private final PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int stateOfCall, String phoneNumber) {
            super.onCallStateChanged(stateOfCall, phoneNumber);
            // Idle needs no action; ringing and off-hook send the same pause request, so a call
            // that rings and is then answered sends it twice, and a null number sends nothing.
            switch (stateOfCall) {
                case TelephonyManager.CALL_STATE_RINGING:
                    try {
                        if (phoneNumber != null) {
                            Intent intent = new Intent(context,MusicPlayerReceiver.class);
                            intent.setAction("lanritec.app.pause");
                            context.sendBroadcast(intent);
                        }
                    } catch (Exception e) {

                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    try {
                        startedCall = true;
                        if (phoneNumber != null) {
                            Intent intent = new Intent(context,MusicPlayerReceiver.class);
                            intent.setAction("lanritec.app.pause");
                            context.sendBroadcast(intent);
                        }
                    } catch (Exception e) {

                    }
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    break;
            }
        }

    };


}
