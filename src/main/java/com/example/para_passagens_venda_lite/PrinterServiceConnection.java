/*
 * Keeps MainActivity's iPos fields in step with Android's bind callbacks: connecting stores the
 * binder as the printer interface and marks it bound, and disconnecting clears both.
 */
package com.example.para_passagens_venda_lite;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.iposprinter.iposprinterservice.IPosPrinterService;

/** The connection to the iPos printer service. */
public final class PrinterServiceConnection implements ServiceConnection {

    private final MainActivity activity;

    public PrinterServiceConnection(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.iPosPrinterService = IPosPrinterService.Stub.asInterface(service);
        activity.iPosBound = true;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Android calls this when the service's process is lost; the binding stays, and
        // onServiceConnected comes again if the service restarts.
        activity.iPosPrinterService = null;
        activity.iPosBound = false;
    }
}
