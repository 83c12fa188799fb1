/*
 * Stand-in (stubs/): the common part of the POS device's printer and card payment apps, which this
 * machine does not have. Each is a service of the project's own IPCServerService that answers every
 * request to the sender's Messenger with the request's id in arg2.
 */
package pos;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.veldenia.zposextlib.ipc.AppInfo;
import com.veldenia.zposextlib.ipc.OperationType;
import com.veldenia.zposextlib.ipc.server.IPCServerService;
import com.veldenia.zposlogerapi.ZLog;

import java.util.zip.CRC32;

public abstract class StandInService extends IPCServerService {

    /** The installed package (and process name) this service stands in for. */
    protected abstract String packageName();

    /** Computes the reply to one request. */
    protected abstract Bundle answer(OperationType opType, Bundle request);

    @Override
    public void onCreate() {
        super.onCreate();
        // Each app of the device starts its own logger, as ZLog asks.
        ZLog.Companion.init(this);
        setOnHandleMessage(msg -> {
            Bundle request = msg.getData();
            Message reply = Message.obtain(null, 1, 0, msg.arg2);
            reply.setData(answer((OperationType) request.getSerializable("opType"), request));
            try {
                msg.replyTo.send(reply);
            } catch (RemoteException e) {
                Log.e(packageName(), "reply failed", e);
            }
        });
    }

    /** GetAppInfo: the stand-in app's label, version, a checksum of both and its package name. */
    protected Bundle appInfo() {
        Bundle reply = new Bundle();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(packageName(), 0);
            AppInfo appInfo = new AppInfo();
            appInfo.setApplicationName(String.valueOf(info.applicationInfo.nonLocalizedLabel));
            appInfo.setApplicationVersion(info.versionName);
            CRC32 crc = new CRC32();
            crc.update((info.packageName + info.versionName).getBytes());
            appInfo.setApplicationChecksum(Long.toHexString(crc.getValue()));
            appInfo.setApplicationInfo(info.packageName);
            reply.putSerializable("appInfo", appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(packageName(), "not installed", e);
        }
        return reply;
    }
}
