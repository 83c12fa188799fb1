/*
 * Binds to another application's service and turns Messenger traffic into blocking request and
 * reply calls. bindService must run first: it starts and binds the service and waits until the
 * connection callback stores the service Messenger and sets isBound. sendAndWaitResponse tags each
 * request with a fresh id in arg2, registers a latch under that id and blocks. BindServiceHandler
 * passes each reply to storeResponseAndNotify, which saves the Bundle and releases the matching
 * latch, with the shared arrays guarded by the lockArray monitor.
 */
package com.veldenia.zposextlib.ipc.client

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.SparseArray
import com.veldenia.zposlogerapi.ZLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object IPCClient{

    var messenger      : Messenger?   = null
    var isBound        : Boolean      = false
    var msgId          : Int          = 1
    private var activityMessenger : Messenger? = null

    private val lockArray   = SparseArray<CountDownLatch>()
    private val msgDataArray= SparseArray<Bundle>()

    var latchBind       : CountDownLatch? = null

    fun bindService(context : Context, serverApplicationId : String, timeOut : Long) {
        activityMessenger  = Messenger(BindServiceHandler(Looper.getMainLooper()))

        ZLog.add("IPCClient",  "onStart: bind to service action: $serverApplicationId.ACTION_BIND")
        // The action is the server id with .ACTION_BIND appended, so com.example.pos gives
        // com.example.pos.ACTION_BIND; setPackage limits the intent to that one package.
        val intent = Intent("$serverApplicationId.ACTION_BIND")
        intent.setPackage(serverApplicationId)
        latchBind  = CountDownLatch(1)
        context.startService(intent)
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        // Waits at most timeOut seconds for onServiceConnected; if it has not run by then, isBound
        // is still false and sendAndWaitResponse returns null.
        latchBind?.await(timeOut,TimeUnit.SECONDS)
    }

    fun unbindService(context: Context){
        context.unbindService(connection)
        ZLog.add("IPCClient",  "onStop: unbindService from service")
        isBound         = false
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            ZLog.add("IPCClient",  "onServiceConnected: ok")
            messenger       = Messenger(service)
            isBound         = true
            latchBind?.countDown()
            ZLog.add("IPCClient",  "onServiceConnected: ok")
        }

        override fun onServiceDisconnected(className: ComponentName) {
            ZLog.add("IPCClient", "onServiceDisconnected: ok")
            messenger       = null
            isBound         = false
        }
    }

    /**
     * Returns the reply's Bundle, or null when not bound or when no reply with this id arrived
     * within timeOut seconds.
     */
    fun sendAndWaitResponse(msg:Message, timeOut:Long) : Bundle? {
        var record : Bundle? = null

        if(isBound) {
            // arg2 carries the request id and the service must echo it back. The ids come from a
            // counter shared by every sender thread, so it is taken under the lock.
            msg.arg2    = synchronized(lockArray) { msgId++ }
            val msgId   = msg.arg2

            ZLog.add("PlatformConnector", "Sending message to service, Type: ${msg.what}, msgId: $msgId")

            //Create sync.object
            val responseLatch   = CountDownLatch(1)

            synchronized(lockArray) { lockArray.put(msgId, responseLatch) }

            // The service answers through replyTo, which sends the reply to BindServiceHandler on
            // the main looper.
            msg.replyTo = activityMessenger
            messenger?.send(msg)
            responseLatch.await(timeOut, TimeUnit.SECONDS)
            // Both entries are removed whether or not a reply came, so a reply arriving after the
            // timeout finds no latch and storeResponseAndNotify ignores it.
            synchronized(lockArray) {
                record = msgDataArray[msgId]
                lockArray.delete(msgId)
                msgDataArray.delete(msgId)
            }
        }
        return record
    }

    internal fun storeResponseAndNotify(msg: Message) {
        ZLog.add("PlatformConnector", "Recived response form service, Type: ${msg.what}, msgId: ${msg.arg2}")

        synchronized(lockArray) {
            if(lockArray[msg.arg2] != null){
                msgDataArray.put(msg.arg2, msg.data)
                lockArray[msg.arg2]?.countDown()
            }
        }
    }

}
