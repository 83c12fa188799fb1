/*
 * Bound service that receives client messages through a Messenger and forwards those whose what is
 * 1 to the onHandleMessage callback; the base Handler receives every other message.
 */
package com.veldenia.zposextlib.ipc.server

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import com.veldenia.zposlogerapi.ZLog

open class IPCServerService : Service() {
    /**
     * Stays null until a subclass assigns it, and while it is null, messages with what 1 are not
     * passed anywhere.
     */
    protected var onHandleMessage : IOnHandleMessage? = null

    /**
     * Message-handler that passes messages with what == 1 to [onHandleMessage].
     */
    internal inner class IncomingHandler : Handler() {
        override fun handleMessage(msg: Message) {
            /* Handle a new message. */
            when (msg.what) {
                1 -> {
                    onHandleMessage?.onHandleMessage(msg)
                }

                else -> super.handleMessage(msg)
            }
        }
    }

    private val messenger = Messenger(IncomingHandler())

    override fun onBind(intent: Intent): IBinder {
        ZLog.add(TAG,"onBind: ok")

        // Every binding client gets the binder of this one Messenger, so all requests reach the
        // same IncomingHandler.
        return messenger.binder
    }

    companion object {
        const val TAG = "IPCServerService"
    }

}
