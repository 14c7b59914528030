package Z0;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;

/** The callback handed to every call of the iPos printer service. */
public final class c_2 implements IPosPrinterCallback {
}
