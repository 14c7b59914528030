package com.example.para_passagens_venda_lite;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;

/** The callback handed to every call of the iPos printer service. */
public final class PrinterCallback implements IPosPrinterCallback {
}
