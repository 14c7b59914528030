package com.iposprinter.iposprinterservice;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the iPos printer service that a POS device carries (a device): it prints onto a record, one line
 * a command in order, which printed() reads back.
 */
public class IPosPrintService extends IPosPrinterService.Stub {

    /** The printer's status as getPrinterStatus reports it: 0 is ready; a host may set another (e.g. out of paper). */
    public int status;
    private final List<String> paper = new ArrayList<>();
    private int alignment;

    public String printed() {
        return String.join("\n", paper);
    }

    @Override
    public int getPrinterStatus() {
        return status;
    }

    @Override
    public void printerInit(IPosPrinterCallback callback) {
        alignment = 0;
        paper.add("init");
    }

    @Override
    public void setPrinterPrintFontSize(int fontSize, IPosPrinterCallback callback) {
        paper.add("font size " + fontSize);
    }

    @Override
    public void setPrinterPrintAlignment(int alignment, IPosPrinterCallback callback) {
        this.alignment = alignment;
        paper.add("alignment " + alignment);
    }

    @Override
    public void printerFeedLines(int lines, IPosPrinterCallback callback) {
        paper.add("feed " + lines);
    }

    @Override
    public void printBlankLines(int lines, int height, IPosPrinterCallback callback) {
        paper.add("blank " + lines + " x " + height);
    }

    @Override
    public void printSpecifiedTypeText(String text, String typeface, int fontSize, IPosPrinterCallback callback) {
        printSpecFormatText(text, typeface, fontSize, alignment, callback);
    }

    @Override
    public void printSpecFormatText(String text, String typeface, int fontSize, int alignment, IPosPrinterCallback callback) {
        paper.add("text [" + typeface + " " + fontSize + " alignment " + alignment + "] " + text.stripTrailing());
    }

    @Override
    public void printQRCode(String data, int moduleSize, int errorLevel, IPosPrinterCallback callback) {
        paper.add("qr [module " + moduleSize + " level " + errorLevel + "] " + data);
    }

    @Override
    public void printerPerformPrint(int feedLines, IPosPrinterCallback callback) {
        paper.add("perform print, feed " + feedLines);
    }
}
