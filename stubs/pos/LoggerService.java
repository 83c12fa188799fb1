/*
 * Stand-in (stubs/): the POS device's logger service, the other end of ZLog. `what` 1 appends the
 * `data` line to the log of client `arg1` (standard output, and the list `lines`); `what` 2 sends the
 * log of that client for the serial number in `data`, written to <device dir>/zlog-<sn>.txt.
 */
package pos;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LoggerService extends Service {
    public static final String PACKAGE = "com.veldenia.zpos.loger";

    /** Every line received, in order, as "client id\tline". */
    public static final List<String> lines = new ArrayList<>();

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String data = msg.getData().getString("data");
            if (msg.what == 1) {
                lines.add(msg.arg1 + "\t" + data);
                System.out.println("logger: " + data);
            } else if (msg.what == 2) {
                send(msg.arg1, data);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private static void send(int clientId, String serialNumber) {
        File file = new File(Device.dir, "zlog-" + serialNumber + ".txt");
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            for (String line : lines) {
                if (line.startsWith(clientId + "\t")) {
                    writer.write(line.substring(line.indexOf('\t') + 1) + "\n");
                }
            }
            System.out.println("logger: log of " + serialNumber + " sent to " + file.getPath());
        } catch (IOException e) {
            System.out.println("logger: log of " + serialNumber + " not sent: " + e);
        }
    }
}
