package com.veldenia.zposextlib.ipc.client

import android.os.Handler
import android.os.Looper
import android.os.Message

/**
 * Bound to the main looper, so replies are stored on the main thread while senders wait on other
 * threads.
 */
internal class BindServiceHandler(looper: Looper) : Handler(looper) {

    override fun handleMessage(msg: Message) {
        //Hand each reply from the service over to the waiting sender
        IPCClient.storeResponseAndNotify(msg)
    }

}
