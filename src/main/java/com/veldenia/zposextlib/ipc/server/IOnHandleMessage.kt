/*
 * Callback through which IPCServerService passes on each incoming message whose what is 1.
 */
package com.veldenia.zposextlib.ipc.server

import android.os.Message

interface IOnHandleMessage {
    fun onHandleMessage(msg: Message)
}
