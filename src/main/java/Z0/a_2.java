package Z0;

import com.example.para_passagens_venda_lite.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** The method call handler of both channels: 0 is the updater's, 1 the printer's. */
public final class a_2 implements MethodChannel.MethodCallHandler {

    private final MainActivity a;
    private final int b;

    public a_2(MainActivity mainActivity, int index) {
        this.a = mainActivity;
        this.b = index;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (b == 0)
            MainActivity.d(a, call, result);
        else
            MainActivity.c(a, call, result);
    }
}
