/*
 * Sends requests to a printer app over a bound-service channel and maps its replies to results.
 * Each public call builds a Bundle tagged with an "opType" and passes it to sendAndWait, which
 * binds through IPCClient, sends a Message, waits up to the caller's timeout for a reply Bundle,
 * then unbinds. One Printer is kept per process by getInstance, which sets appId on first use by
 * scanning installed apps for a process name with a fixed prefix. Most failures come back as
 * PRINT_ERROR or null rather than as exceptions.
 */
package com.veldenia.zposprinterapi

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Message
import android.os.RemoteException

import com.veldenia.zposextlib.ipc.AppInfo
import com.veldenia.zposextlib.ipc.OperationType
import com.veldenia.zposextlib.ipc.client.IPCClient
import com.veldenia.zposlogerapi.ZLog

/**
 * The constructor is private, so instances come only from getInstance; appId is a var because it
 * can only be filled in after the object exists.
 */
class Printer private constructor(
    private val context: Context,
    private var appId: String
) {

    private val TAG = "Printer"

    object PrintKeys {
        const val RESULT = "result"
    }

    object Flag {
        const val CONTINUE_WITHOUT_PRINTING = 1
        const val REFUSE_OPERATION = 2
    }

    enum class PrintResult {
        PRINT_OK, CONTINUE_WITHOUT_PRINTING, REFUSE_OPERATION, PRINT_ERROR
    }

    //region companion object
    companion object {

        /**
         * Read and written only inside the synchronized getInstance, so two threads cannot each
         * build their own Printer.
         */
        private var instance: Printer? = null

        @Synchronized
        fun getInstance(context: Context): Printer {
            if (instance == null) {
                // The application context is stored so the singleton does not hold on to whatever
                // Activity or Service called first.
                instance = Printer(context.applicationContext, "")
                // Get printer app id
                instance?.let {
                    // printerAppId needs the instance's context, so it can only run after
                    // construction; the lookup happens once and its result is kept for later
                    // calls.
                    it.appId = it.printerAppId
                }
                // Init logger
                ZLog.init(context)
            }
            return instance as Printer
        }

    }
    //endregion

    fun printData(html: String?, html2: String?, flag: Int, responseTimeOut: Int): PrintResult {
        ZLog.add(TAG, "App ID to bind: $appId")

        val bundle = Bundle()
        bundle.putSerializable("opType", OperationType.PrintData)
        bundle.putInt("flag", flag)
        bundle.putString("html", html)
        bundle.putString("html2", html2)

        // Any exception makes the whole function return PRINT_ERROR, so below this point
        // responseBundle is a real reply.
        val responseBundle = try {
            sendAndWait(bundle, responseTimeOut)
        } catch (e: Exception) {
            return PrintResult.PRINT_ERROR
        }

        // Code here isn't executed if an exception happens during sendAndWait.
        ZLog.add(TAG, "flag:" + flag)

        val result = responseBundle.getInt(PrintKeys.RESULT)
        ZLog.add(TAG, "result: $result")
        // A missing key is read as 0 by getInt; every code maps as shown.
        val resultEnum = when (result) {
            0 -> PrintResult.PRINT_OK
            // For example, a reply of 1 equals CONTINUE_WITHOUT_PRINTING and maps to that enum,
            // while a reply of 7 falls to PRINT_ERROR.
            Flag.CONTINUE_WITHOUT_PRINTING -> PrintResult.CONTINUE_WITHOUT_PRINTING
            Flag.REFUSE_OPERATION -> PrintResult.REFUSE_OPERATION
            else -> PrintResult.PRINT_ERROR
        }
        ZLog.add(TAG, "enum Result: $resultEnum")
        return resultEnum
    }

    fun getQRCode(responseTimeOut: Int): String? {
        return this.getString(responseTimeOut, OperationType.GetQRCode)
    }

    fun getDeviceSN(responseTimeOut: Int): String? {
        return this.getString(responseTimeOut, OperationType.GetDeviceSN)
    }

    fun getDeviceName(responseTimeOut: Int): String? {
        return this.getString(responseTimeOut, OperationType.GetDeviceName)
    }

    fun getAppInfo(responseTimeOut: Int): AppInfo? {
        val responseBundle: Bundle
        try {
            val bundle = Bundle()
            bundle.putSerializable("opType", OperationType.GetAppInfo)

            responseBundle = sendAndWait(bundle, responseTimeOut)
        } catch (e: Exception) {
            return null
        }

        // This read is outside the try; a reply without "appInfo" gives null.
        return responseBundle.getSerializable("appInfo") as AppInfo?
    }

    /**
     * Used by the QR code, serial number and device name getters; their reply text is read under
     * the same "result" key that printData reads as an int.
     */
    private fun getString(responseTimeOut: Int, operationType: OperationType): String? {
        val bundle = Bundle()
        bundle.putSerializable("opType", operationType)

        try {
            val responseBundle = sendAndWait(bundle, responseTimeOut)
            return responseBundle.getString(PrintKeys.RESULT)
        } catch (e: Exception) {
            return null
        }

    }

    /**
     * Returns the raw reply for any operation type, so callers can read keys that have no typed
     * helper; any failure gives null.
     */
    fun getResponse(responseTimeOut: Int, operationType: OperationType): Bundle? {
        val bundle = Bundle()
        bundle.putSerializable("opType", operationType)

        try {
            return sendAndWait(bundle, responseTimeOut)
        } catch (e: Exception) {
            return null
        }

    }

    @Throws(Exception::class)
    private fun sendAndWait(bundle: Bundle, responseTimeOut: Int): Bundle {
        try {
            // An InterruptedException during binding is logged and the thread's interrupt status
            // kept; the send is still attempted on whatever binding exists.
            IPCClient.bindService(context, appId, 15)
        } catch (e: InterruptedException) {
            ZLog.add(TAG, "bindService error, " + e.message)
            Thread.currentThread().interrupt()
        }

        try {
            val msg = Message.obtain(null, 1)
            msg.data = bundle

            val responseBundle = IPCClient.sendAndWaitResponse(msg, responseTimeOut.toLong())
            ZLog.add(TAG, "ответ от Printer Id:" + msg.arg2)

            // A missing reply is turned into an exception so callers treat it like any other
            // failure, and the finally block still unbinds.
            if (responseBundle == null) {
                throw Exception("Response is null")
            }

            ZLog.add(TAG, "Response is received.")

            return responseBundle
        } catch (e: RemoteException) {
            ZLog.add(TAG, "Send operation - remote error: ", e)
            throw e
        } catch (e: InterruptedException) {
            ZLog.add(TAG, "Send operation  - interrupted error: ", e)
            throw e
        } catch (e: Exception) {
            ZLog.add(TAG, "Send operation: ", e)
            throw e
        } finally {
            // The binding is released on success, on a null reply and on an error alike.
            IPCClient.unbindService(context)
        }

    }


    /**
     * Queries the package manager on every read and returns the process name of the first app
     * whose name has the prefix; if several apps match, the one listed first wins, and if none
     * match it returns an empty string.
     */
    val printerAppId: String
        get() {
            val apps = context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            val filteredApps = apps.filterNotNull()

            val myAppId = filteredApps.firstOrNull {
                it.processName?.startsWith("com.veldenia.zpos.printer.") == true
            }?.processName

            myAppId?.let {
                return myAppId
            }

            return ""
        }

}
