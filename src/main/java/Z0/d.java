package Z0;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.example.para_passagens_venda_lite.MainActivity;
import com.iposprinter.iposprinterservice.IPosPrinterService;

/** The connection to the iPos printer service. */
public final class d implements ServiceConnection {

    private final MainActivity a;

    public d(MainActivity mainActivity) {
        this.a = mainActivity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        a.iPosPrinterService = IPosPrinterService.Stub.asInterface(service);
        a.iPosBound = true;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        a.iPosPrinterService = null;
        a.iPosBound = false;
    }
}
