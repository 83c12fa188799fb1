package com.veldenia.zposlogerapi

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.Random

/**
 * ZLog api class
 *
 * <ol>
 * <li>call ZLog.init() inside onCreate method of the Application class or activity
 * <li>call ZLog.add(...), ZLog.d(...) to add info.
 * </ol>
 */
class ZLog private constructor() {
    private var mMessenger: Messenger? = null

    private var mBound = false
    private var mCurrentLogLevel = LEVEL_BASE
    private var mWeakContext: WeakReference<Context>? = null
    private val mFormatLogTime = SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS", Locale.getDefault())
    private var mAppName: String? = null
    private val mLinesCache: MutableList<String> = ArrayList()
    private var oldExceptionHandler: Thread.UncaughtExceptionHandler? = null
    private var mHandlerInstalled = false

    private val mLock = Any()
    // A fresh random id is chosen for each process start; it is not persisted.
    private val mClientId: Int = Random().nextInt()

    /**
     * service connection class
     */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        /**
         * Called when the connection with the service is established.
         */
        override fun onServiceConnected(className: ComponentName, iBinder: IBinder) {
            Log.i(TAG, "onServiceConnected: OK")
            // Under the logging lock, so no thread caches a line while the cache is replayed.
            synchronized(mLock) {
                mMessenger = Messenger(iBinder)
                mBound = true
                Log.i(TAG, "onServiceConnected: bind to service OK")
                // Lines logged before the bind completed were queued in mLinesCache; they are
                // replayed in order now that mBound is true, so cmdLogString sends them instead of
                // re-queuing.
                if (mLinesCache.size > 0) {
                    Log.i(TAG, "onServiceConnected: mLinesCache.size=" + mLinesCache.size)
                    for (message in mLinesCache) {
                        cmdLogString(message)
                    }
                    // Cleared after replay so a later reconnect does not send the same lines twice.
                    mLinesCache.clear()
                }
            }
        }

        /**
         * Called when the connection with the service is disconnected
         */
        override fun onServiceDisconnected(className: ComponentName) {
            Log.i(TAG, "onServiceDisconnected: OK")
            // Under the logging lock, so no thread sees mBound true with mMessenger already null.
            synchronized(mLock) {
                mMessenger = null
                mBound = false
                // Lines still cached at disconnect are dropped, not kept for the next connection.
                mLinesCache.clear()
            }
            Log.i(TAG, "onServiceDisconnected: unbind from log service OK")
        }
    }

    /**
     * binds to the logger service
     */
    private fun connectToService() {
        // Assumes setContext has stored the weak reference; with a collected context the bind is
        // skipped and lines stay cached.
        val context = mWeakContext!!.get()
        if (context == null) {
            Log.i(TAG, "connectToService: WeakReference.get(), context is null")
            return
        }

        Log.i(TAG, "bind to service...")

        val intent = Intent(SERVICE_ACTION_BIND)
        intent.setPackage(SERVICE_PKG)
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
    }

    private fun setContext(context: Context?) {
        // Once bound, repeated init calls return here, so the exception handler is not installed
        // again and the context is not replaced.
        if (mBound) {
            return
        }

        // log uncaught exceptions, then pass them to the previous handler; installed once, so an
        // init repeated before the bind completes doesn't make the handler its own previous one
        if (!mHandlerInstalled) {
            mHandlerInstalled = true
            oldExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
            // The handler is installed before the null check, so init(null) still chains a handler
            // and then throws.
            Thread.setDefaultUncaughtExceptionHandler(object : Thread.UncaughtExceptionHandler {
                override fun uncaughtException(thread: Thread, throwable: Throwable) {
                    add("UncaughtExceptionHandler", "crash", throwable)
                    // The previous handler still runs after the crash is logged, so the platform's
                    // normal crash handling is kept.
                    if (oldExceptionHandler != null) oldExceptionHandler!!.uncaughtException(thread, throwable)
                }
            })
        }

        if (context == null) {
            throw IllegalArgumentException("context is null")
        }
        mWeakContext = WeakReference(context)
        val context = mWeakContext!!.get()
        if (context == null) {
            Log.i(TAG, "setContext: WeakReference.get(), context is null")
            return
        }
        // Uses the label resource id; an app whose label is set only as text, with no resource,
        // fails here.
        mAppName = context.getString(context.getApplicationInfo().labelRes)
        try {
            val info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
            // Example result: a label "Shop" with versionName "1.2" gives "Shop(1.2)".
            mAppName += "(" + info.versionName + ")"
        } catch (e: PackageManager.NameNotFoundException) {
            Log.i(TAG, "setContext: $e")
            mAppName += "(null)"
        }
        connectToService()
    }

    private fun getFormattedMessage(level: Int, tag: String, strMessage: String, tr: Throwable?): String {
        // Every logging call goes through here, so logging before init throws instead of being
        // queued.
        if (mWeakContext == null) {
            throw IllegalArgumentException("do ZLog.init(...) first, context is null")
        }

        val stackTrace = Thread.currentThread().getStackTrace()
        val iStackOffset = getStackOffset(stackTrace)

        // Ten tab-separated fields: time, app name, thread id, thread name, class, method, line,
        // level as LVL<n>, tag, message. Frame fields fall back to "-" and -1 when the caller
        // frame is not found.
        val strFormat = "%s\t%s\t%d\t%s\t%s\t%s\t%d\tLVL%d\t%s\t%s"
        val line = String.format(
            Locale.getDefault(),
            strFormat,
            mFormatLogTime.format(Date()),
            mAppName,
            Thread.currentThread().getId(),
            Thread.currentThread().getName(),
            if (iStackOffset != -1) stackTrace[iStackOffset].getClassName() else "-",
            if (iStackOffset != -1) stackTrace[iStackOffset].getMethodName() else "-",
            if (iStackOffset != -1) stackTrace[iStackOffset].getLineNumber() else -1,
            level,
            tag,
            strMessage
        )
        // With a throwable, the full stack trace follows the line after a line break.
        if (tr != null) {
            return line + "\n" + printStackTraceToString(tr)
        }

        return line
    }

    private fun cmdLogString(message: String?) {
        if (message == null) {
            throw IllegalArgumentException("text is null")
        }

        if (mBound) {
            // arg1 carries the random client id so the service can tell this process's messages
            // from others sharing it.
            val msg = Message.obtain(null, CMD_LOG_STRING, mClientId, 0)
            val bundle = Bundle()
            bundle.putString("data", message)
            msg.setData(bundle)
            try {
                mMessenger!!.send(msg)
            } catch (ex: RemoteException) {
                Log.e(TAG, ex.message, ex)
            }
        } else {
            // While unbound, every line is kept in memory with no size limit until
            // onServiceConnected drains it or onServiceDisconnected clears it.
            mLinesCache.add(message)
        }
    }

    private fun cmdSendLog(deviceSerialNumber: String?) {
        if (deviceSerialNumber == null) {
            throw IllegalArgumentException("deviceSerialNumber is null")
        }

        val message = String.format("SN=%s", deviceSerialNumber)
        Log.d("cmdSendLog", message)

        if (mBound) {
            val msg = Message.obtain(null, CMD_SEND_LOG, mClientId, 0)
            val bundle = Bundle()
            bundle.putString("data", deviceSerialNumber)
            msg.setData(bundle)
            try {
                mMessenger!!.send(msg)
            } catch (ex: RemoteException) {
                Log.e(TAG, ex.message, ex)
            }
        } else {
            // Unlike log lines, a send request is not cached; calling sendLog before the service
            // connects throws.
            throw IllegalArgumentException("not connected to service")
        }
    }

    private fun printStackTraceToString(tr: Throwable): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        tr.printStackTrace(pw)
        return sw.toString()
    }

    /**
     * index of the caller's frame: three frames past the _add call
     */
    private fun getStackOffset(trace: Array<StackTraceElement?>): Int {
        var ix = 0
        for (element in trace) {
            // Matches on method name only, so every _add overload counts, and the first _add frame
            // found from the top of the stack is used.
            if (element!!.getClassName() == ZLog::class.java.getName() &&
                element.getMethodName() == "_add"
            ) {
                // The matched frame is the _add overload itself; +1 is Kotlin's synthetic
                // access$_add, +2 the public add/d wrapper in the companion, +3 the code that
                // called it, so the class, method and line fields name the caller. Adding another
                // wrapper layer would shift this offset.
                return ix + 3
            }
            ix++
        }
        return -1
    }

    private fun _add(level: Int, tag: String, message: String) {
        // The level check runs outside the lock, so suppressed messages cost no formatting or
        // locking. A level above the current one is dropped; with the default level 0, only level
        // 0 and below pass.
        if (level > mCurrentLogLevel) return

        // Holding the lock keeps formatting and sending together, so lines from different threads
        // reach the service in the order they were formatted.
        synchronized(mLock) {
            val strMessage = getFormattedMessage(level, tag, message, null)
            Log.d(tag, strMessage)
            cmdLogString(strMessage)
        }
    }

    private fun _add(level: Int, tag: String, message: String, tr: Throwable?) {
        if (level > mCurrentLogLevel) return

        synchronized(mLock) {
            val strMessage = getFormattedMessage(level, tag, message, tr)
            Log.d(tag, strMessage)
            cmdLogString(strMessage)
        }
    }

    /**
     * formatted log add
     * @param level logging level
     * @param tag log tag
     * @param format See [String.format]
     * @param args arguments referenced by the format specifiers in the format string
     */
    private fun _add(level: Int, tag: String, format: String, vararg args: Any?) {
        if (level > mCurrentLogLevel) return

        synchronized(mLock) {
            // Uses the default locale for number and date formatting in the message.
            val message = String.format(format, *args)
            val strMessage = getFormattedMessage(level, tag, message, null)
            Log.d(tag, strMessage)
            cmdLogString(strMessage)
        }
    }

    /**
     * add log with hex data ZLog.add("tag", "message", data);
     */
    private fun _add(level: Int, tag: String, message: String, array: ByteArray?) {
        if (level > mCurrentLogLevel) return

        synchronized(mLock) {
            var strMessage = getFormattedMessage(level, tag, message, null)
            // The hex dump goes on a new line after the formatted header.
            strMessage += HexDump.EOL + HexDump.dump(array, 0, 0)
            Log.d(tag, strMessage)
            cmdLogString(strMessage)
        }
    }

    /**
     * add log with hex data ZLog.add("tag", data);
     */
    private fun _add(level: Int, tag: String, array: ByteArray?) {
        if (level > mCurrentLogLevel) return

        synchronized(mLock) {
            val message = HexDump.dump(array, 0, 0)
            val strMessage = getFormattedMessage(level, tag, message, null)
            Log.d(tag, strMessage)
            cmdLogString(strMessage)
        }
    }

    /**
     * set log level.
     * <p>
     * Messages with a level greater than the current log level are suppressed.
     * @param level new log level
     * @return old log level
     */
    private fun _setLevel(level: Int): Int {
        // Negative levels are rejected; level 0 is the lowest accepted value.
        if (level < 0) {
            throw IllegalArgumentException("level < 0")
        }
        val oldlevel = mCurrentLogLevel
        mCurrentLogLevel = level
        return oldlevel
    }

    /**
     * log level getter
     */
    private fun _getLevel(): Int {
        return mCurrentLogLevel
    }

    companion object {
        const val LEVEL_BASE: Int = 0

        private val TAG = ZLog::class.java.getSimpleName()

        private const val SERVICE_PKG = "com.veldenia.zpos.loger"
        private const val SERVICE_ACTION_BIND = "com.veldenia.zpos.loger.ACTION_BIND"

        private const val CMD_LOG_STRING = 1
        private const val CMD_SEND_LOG = 2
        private const val MIN_STACK_OFFSET = 0

        /**
         * Single shared instance; all companion functions delegate to it, so the state is
         * process-wide.
         */
        private val instance = ZLog()

        /**
         * set application context
         * @param context application context
         */
        fun init(context: Context?) {
            instance.setContext(context)
        }

        /**
         * set log level.
         * <p>
         * Messages with a level greater than the current log level are suppressed.
         * @param level new log level
         * @return old log level
         */
        fun setLevel(level: Int): Int {
            return instance._setLevel(level)
        }

        /**
         * log level getter
         */
        fun getLevel(): Int {
            return instance._getLevel()
        }

        /**
         * send log
         * @param deviceSerialNumber serial number
         * @see ZLog.add
         */
        fun sendLog(deviceSerialNumber: String?) {
            instance.cmdSendLog(deviceSerialNumber)
        }

        /**
         * add log record
         * @param tag log tag
         * @param message log message
         * @see ZLog.setLevel
         *
         * @see ZLog.getLevel
         */
        fun add(tag: String, message: String) {
            instance._add(LEVEL_BASE, tag, message)
        }

        /**
         * add log record with exception stack trace
         * @param tag log tag
         * @param message log message
         * @see ZLog.add
         */
        fun add(tag: String, message: String, tr: Throwable?) {
            instance._add(LEVEL_BASE, tag, message, tr)
        }

        /**
         * formatted log add
         * @param tag log tag
         * @param format See [String.format]
         * @param args arguments referenced by the format specifiers in the format string
         * @see ZLog.add
         */
        fun add(tag: String, format: String, vararg args: Any?) {
            instance._add(LEVEL_BASE, tag, format, *args)
        }

        /**
         * add log with hex data ZLog.add("tag", "message", data);
         * @see ZLog.add
         */
        fun add(tag: String, message: String, array: ByteArray?) {
            instance._add(LEVEL_BASE, tag, message, array)
        }

        /**
         * add log with hex data ZLog.add("tag", data);
         * @see ZLog.add
         */
        fun add(tag: String, array: ByteArray?) {
            instance._add(LEVEL_BASE, tag, array)
        }

        fun d(level: Int, tag: String, message: String) {
            instance._add(level, tag, message)
        }

        fun d(level: Int, tag: String, message: String, tr: Throwable?) {
            instance._add(level, tag, message, tr)
        }

        fun d(level: Int, tag: String, format: String, vararg args: Any?) {
            instance._add(level, tag, format, *args)
        }

        fun d(level: Int, tag: String, message: String, array: ByteArray?) {
            instance._add(level, tag, message, array)
        }

        fun d(level: Int, tag: String, array: ByteArray?) {
            instance._add(level, tag, array)
        }
    }
}
