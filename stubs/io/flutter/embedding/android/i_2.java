package io.flutter.embedding.android;

import E3.c_2;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for Flutter's activity (outside code): creates the engine and hands it to configureFlutterEngine. */
public class i_2 extends Activity {

    public c_2 a;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a = new c_2();
        configureFlutterEngine(a);
    }

    public void configureFlutterEngine(c_2 flutterEngine) {
    }
}
