package com.veldenia.zposapi

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.os.RemoteException
import com.veldenia.zposextlib.ipc.AppInfo
import com.veldenia.zposextlib.ipc.OperationType
import com.veldenia.zposextlib.ipc.client.IPCClient
import com.veldenia.zposlogerapi.ZLog
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.UUID

/**
 * Card operations; the constructor is private, for the Singleton pattern
 */
class Operation private constructor(
    /**
     * Context of received intent
     */
    private val context: Context
) {
    /**
     * Tag for logs
     */
    private val TAG: String = this.javaClass.simpleName

    /**
     * Get container with RC and Description for operation
     * @param operationTypeIndex - operation type index.
     * @param operationAmount - operation Amount or 0
     * @param rrn - transaction rrn
     */
    fun passOperation(
        operationTypeIndex: Int,
        operationAmount: Double = 0.0,
        rrn: String = ""
    ): Array<String> {
        var statusCode = ""
        var statusDesc = ""
        var trnRefId = ""
        var cati = ""
        var check = ""
        var bank = ""
        val bundleMsg = Bundle()
        // Result operation data, a new array for each call
        val operationResult: Array<String> = arrayOf("", "", "", "", "", "")

        // Indices outside 0..5 map to Unknown, which is answered with 997 without contacting the
        // payment app.
        val operationType: OperationType = when (operationTypeIndex) {
            0 -> OperationType.TechReversal
            1 -> OperationType.MerchandisePurchase
            2 -> OperationType.CustomerReversal
            3 -> OperationType.Return
            4 -> OperationType.BatchClose
            5 -> OperationType.Init
            else -> OperationType.Unknown
        }

        bundleMsg.putSerializable("opType", operationType)

        try {
            if (operationType != OperationType.Unknown) {

                // generate rqUID & store it for purchase and return
                if (operationType == OperationType.MerchandisePurchase || operationType == OperationType.Return) {
                    // generating rqUID
                    val rqUID = UUID.randomUUID().toString()
                    // The file is overwritten before it is read below, so purchase and return send
                    // the identifier just generated here, while TechReversal re-sends the one
                    // stored by the most recent purchase or return.
                    writeRqUID(rqUID)
                }

                // put Amt to bundle
                if (operationAmount > 0) {
                    // Zero or negative amounts leave the Amt key out of the request.
                    bundleMsg.putDouble(OperationKeys.KEY_AMT, operationAmount)
                }
                // put transaction RefId, received from Acquiring Host
                if (rrn != "") {
                    bundleMsg.putString(OperationKeys.KEY_TRNREFID, rrn)
                }

                // put rqUID to bundle for operations that need it
                val rqUID = if (isNeedRqUID(operationType)) {
                    // rqUID read from file
                    readRqUID()
                } else {
                    ""
                }

                if (rqUID != "") {
                    bundleMsg.putString(OperationKeys.KEY_RQUID, rqUID)
                }

                // send operation & result processing
                val result = sendAndWait(bundleMsg, 180)
                if (result != null) {
                    statusCode = result.getString(OperationKeys.KEY_STATUSCODE) ?: ""
                    statusDesc = result.getString(OperationKeys.KEY_STATUSDESC) ?: ""
                    trnRefId = result.getString(OperationKeys.KEY_TRNREFID) ?: ""
                    cati = result.getString(OperationKeys.KEY_CATI) ?: ""
                    check = result.getString(OperationKeys.KEY_CHECK) ?: ""
                    bank = result.getString(OperationKeys.KEY_BANK) ?: ""
                } else {
                    // Null covers a timeout and also every send or remote failure, since
                    // sendAndWait swallows them and returns null.
                    statusCode = "998"
                    statusDesc = "Превышен интервал ожидания ответа от платежного приложения"
                }
            } else {
                statusCode = "997"
                statusDesc = "Неизвестная операция"
            }
        } catch (e: IOException) {
            ZLog.add(TAG, "read/write rqUID exception", e)
            statusCode = "996"
            statusDesc = "Невозможно выполнить операцию"
        }
        // Result layout is fixed: code, description, TrnRefId, CATI, Check, Bank; absent response
        // keys become "".
        operationResult[0] = statusCode
        operationResult[1] = statusDesc
        operationResult[2] = trnRefId
        operationResult[3] = cati
        operationResult[4] = check
        operationResult[5] = bank
        return operationResult
    }

    /**
     * Write RqUID to storage for generate Reverse requests with it
     * @param rqUID - new Unique Id for operation purchase & return
     */
    @Throws(IOException::class)
    private fun writeRqUID(rqUID: String) {
        // create folders
        val genericRoot: File = if (Environment.getExternalStorageDirectory().exists()
            && Environment.getExternalStorageDirectory().canWrite()
        ) {
            // The root choice must match readRqUID exactly, or the reader looks in a different
            // folder from the writer.
            Environment.getExternalStorageDirectory()
        } else {
            context.filesDir
        }
        val apiFolder = File("$genericRoot/zposfiles/API")
        apiFolder.mkdirs()
        // create file
        val tmpFile = File(apiFolder, "rqUID")
        val writer = FileWriter(tmpFile)
        val buffer = BufferedWriter(writer)
        buffer.write(rqUID)
        buffer.close()
        ZLog.add(TAG, "rqUID $rqUID recorded to file: ${tmpFile.absolutePath}")
    }

    /**
     * Read RqUID from storage for reverse transactions
     * @return RqUID from file
     */
    @Throws(IOException::class)
    private fun readRqUID(): String {
        // select rootPath
        val genericRoot: File = if (Environment.getExternalStorageDirectory().exists()
            && Environment.getExternalStorageDirectory().canWrite()
        ) {
            // Same root rule as writeRqUID; if storage writability changes between a write and a
            // read, the reader looks in the other root.
            Environment.getExternalStorageDirectory()
        } else {
            context.filesDir
        }
        val apiFolder = File("$genericRoot/zposfiles/API")
        // open file
        val tmpFile = File(apiFolder, "rqUID")
        // A TechReversal before any purchase or return finds no file; FileNotFoundException is an
        // IOException, so the caller reports status 996.
        val reader = BufferedReader(FileReader(tmpFile))

        // The last line read wins; an empty file yields "", and then no RqUID key is put in the
        // request.
        var rqUID = ""
        var txt: String?

        do {
            txt = reader.readLine()
            if (txt != null) {
                rqUID = txt
                ZLog.add(TAG, "rqUID $rqUID read from file: ${tmpFile.absolutePath}")
            } else
                break
        } while (true)
        reader.close()
        return rqUID
    }

    /**
     * Checking if need RqUID for operation
     */
    private fun isNeedRqUID(operationType: OperationType?): Boolean {
        // need rqUID operation
        when (operationType) {
            // TechReversal only reads the stored rqUID and never generates one; CustomerReversal,
            // BatchClose and Init send no rqUID.
            OperationType.TechReversal,
            OperationType.MerchandisePurchase,
            OperationType.Return -> return true
            else -> {
            }
        }
        // normal operation, need not to change rqUID
        return false
    }

    /**
     * Method for sending operation data to Payment application
     * @param message operation data bundle
     * @param responseTimeOut how long of timeout for waiting answer from payment app
     * @return response bundle from payment app or null
     */
    private fun sendAndWait(message: Bundle?, responseTimeOut: Int): Bundle? {
        // get card application Id for bind
        val operationAppId = getOperationAppId()

        // for debug
        ZLog.add(TAG, "App ID to bind: $operationAppId")


        try {
            // bind Payment Application
            IPCClient.bindService(context, operationAppId, 15L)
        } catch (e: InterruptedException) {
            ZLog.add(TAG, "bindService error, " + e.message)
            // The interrupt flag is restored, and the send below is still attempted.
            Thread.currentThread().interrupt()
        }

        var response: Bundle? = null

        try {
            // sending to payment application
            val msg = Message.obtain(null, 1)
            msg.data = message
            response = IPCClient.sendAndWaitResponse(msg, responseTimeOut.toLong())
            ZLog.add(TAG, "ответ от Printer Id:" + msg.arg2)
            ZLog.add(TAG, "Response is received.")
        } catch (e: RemoteException) {
            ZLog.add(TAG, "Send operation - remote error: ", e)
        } catch (e: InterruptedException) {
            ZLog.add(TAG, "Send operation  - interrupted error: ", e)
        } catch (e: Exception) {
            ZLog.add(TAG, "Send operation: ", e)
        } finally {
            // Unbinding runs on every path, so each call binds and unbinds on its own.
            IPCClient.unbindService(context)
        }

        return response

    }

    /**
     * Get APP ID of the card application by its process name
     * @return card application AppID string
     */
    fun getOperationAppId(): String {
        // find in ApplicationInfo by process name prefix
        val packageManager = context.packageManager
        // The first installed app whose process name has the card prefix is used; if none matches,
        // "" is returned and passed to bindService.
        val installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        val app = installedApps
            .filterNotNull()
            .firstOrNull { it.processName?.startsWith("com.veldenia.zpos.card.") == true }


        try{
            // The NPE from a missing match is caught here and turned into "".
            return app!!.processName
        }catch (e:Exception){
            //NPE
            return ""
        }
    }

    /**
     * Get info from Payment application (version, available methods, etc..)
     * @return AppInfo
     */
    fun getAppInfo(): AppInfo? {
        val bundle = Bundle()
        bundle.putSerializable("opType", OperationType.GetAppInfo)

        val operationResult: Bundle?
        try {
            // getAppInfo waits 10 against 180 for card operations.
            operationResult = sendAndWait(bundle, 10)
        } catch (e: Exception) {
            return null
        }

        if (operationResult == null) {
            return null
        }

        return operationResult.getSerializable("appInfo") as AppInfo
    }

    /**
    Object Keys for response receiver
     */
    object OperationKeys {
        /**
         * These strings name the Bundle entries for both the request and the response.
         */
        const val KEY_AMT = "Amt"
        const val KEY_TRNREFID = "TrnRefId"
        const val KEY_RQUID = "RqUID"
        const val KEY_STATUSCODE = "StatusCode"
        const val KEY_STATUSDESC = "StatusDesc"
        const val KEY_CATI = "CATI"
        const val KEY_CHECK = "Check"
        const val KEY_BANK = "Bank"
    }

    companion object {
        /**
         * Created once under the class lock; later calls return the first instance and ignore
         * their context.
         */
        private lateinit var instance: Operation
        /**
         * Singleton pattern for Operation
         * @param context - application context
         * @return Operation.Operation - instance of thread safe Operation
         */
        @Synchronized
        fun getInstance(context: Context): Operation {
            if (!::instance.isInitialized) {
                // The application context is held, so the singleton does not keep an activity
                // alive.
                instance = Operation(context.applicationContext)
                //ZLog init
                ZLog.init(context)
            }
            return instance
        }
    }
}
