/*
 * Wires four buttons to the Printer and Operation singletons, each fetched with getInstance for
 * this activity's context. The print and operation buttons run their service call on a new
 * background thread and then pass the result to runOnUiThread, which shows it in a toast. The
 * other two buttons read an app id on the main thread and log and toast it. Every handler reads
 * the context field, which onCreate sets before any listener is registered.
 */
package com.selsarel.countrycodeapi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.veldenia.zposapi.Operation;
import com.veldenia.zposprinterapi.Printer;

public class MainActivityJava extends Activity {
    public static final String TAG = MainActivityJava.class.getSimpleName();

    /**
     * Set once in onCreate and read later by the click handlers and the worker threads.
     */
    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = this;
        findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPrintToService();
            }
        });

        findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendOperationToService();
            }
        });

        findViewById(R.id.btn3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Printer printer = Printer.Companion.getInstance(context);
                Log.d(TAG, "Success printerAppId: " + printer.getPrinterAppId());
                Toast.makeText(context, "Success printerAppId: " + printer.getPrinterAppId(), Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.btn4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Operation operation = Operation.Companion.getInstance(context);
                Log.d(TAG, "Success operationAppId: " + operation.getOperationAppId());
                Toast.makeText(context, "Success operationAppId: " + operation.getOperationAppId(), Toast.LENGTH_LONG).show();
            }
        });

    }

    private void sendOperationToService() {
        // Each tap starts its own thread, so several calls can run at the same time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Operation operation = Operation.Companion.getInstance(context);
                String[] strings = operation.passOperation(1, 5.55, "");
                showOperationResultOnUi(strings);
            }
        }).start();
    }

    private void showOperationResultOnUi(String[] strings) {
        // Toasts are shown from the main thread, so the worker hands its result over here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StringBuilder stringBuilder = new StringBuilder();
                // Each element is followed by a newline, so {"a", "b"} becomes "a\nb\n".
                for(String str : strings){
                    stringBuilder.append(str).append("\n");
                }
                Toast.makeText(context, "Success operationResult: " + stringBuilder.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void sendPrintToService() {
        // Both texts are read on the main thread before the worker starts, and the thread captures
        // them as effectively final locals.
        String html = ((EditText)findViewById(R.id.ediText1)).getText().toString();
        String html2 = ((EditText)findViewById(R.id.ediText2)).getText().toString();
        // Inside the anonymous Runnable, this would mean the Runnable, so the activity is captured
        // through this local.
        Activity activity = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Printer printer = Printer.Companion.getInstance(activity);
                Printer.PrintResult printResult = printer.printData(html, html2, 1, 60);
                showResultOnUi(printResult);
            }
        }).start();
    }

    private void showResultOnUi(Printer.PrintResult printResult) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // String.valueOf turns a null result into the text "null" instead of throwing.
                Toast.makeText(context, "printResult: " + String.valueOf(printResult), Toast.LENGTH_LONG).show();
            }
        });
    }


}
