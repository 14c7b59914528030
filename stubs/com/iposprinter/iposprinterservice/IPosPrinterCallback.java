package com.iposprinter.iposprinterservice;

/** Stand-in for the iPos printer service's callback interface (outside code, on the POS device). */
public interface IPosPrinterCallback {
}
