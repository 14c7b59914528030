/*
 * Routes each Flutter method call to one of MainActivity's two static handlers by the index fixed
 * at construction: 0 goes to onUpdaterCall, any other value to onPrinterCall, each given the
 * activity, the call and its result.
 */
package com.example.para_passagens_venda_lite;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** The method call handler of both channels: 0 is the updater's, 1 the printer's. */
public final class ChannelHandler implements MethodChannel.MethodCallHandler {

    private final MainActivity activity;
    private final int channel;

    public ChannelHandler(MainActivity mainActivity, int index) {
        this.activity = mainActivity;
        this.channel = index;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (channel == 0)
            MainActivity.onUpdaterCall(activity, call, result);
        else
            MainActivity.onPrinterCall(activity, call, result);
    }
}
