/*
 * Android activity that hosts the Flutter app's Dart UI.
 */
package com.company.mkekapro

import android.os.Bundle

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Only defers to the superclass, which Android requires every onCreate override to call.
        super.onCreate(savedInstanceState)
    }
}
