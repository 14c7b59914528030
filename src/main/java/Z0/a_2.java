package Z0;

import N3.p_2;

import O3.n_2;
import O3.o_2;

import com.example.para_passagens_venda_lite.MainActivity;

/** The method call handler of both channels: 0 is the updater's, 1 the printer's. */
public final class a_2 implements o_2 {

    private final MainActivity a;
    private final int b;

    public a_2(MainActivity mainActivity, int index) {
        this.a = mainActivity;
        this.b = index;
    }

    @Override
    public final void a(n_2 call, p_2 result) {
        if (b == 0)
            MainActivity.d(a, call, result);
        else
            MainActivity.c(a, call, result);
    }
}
