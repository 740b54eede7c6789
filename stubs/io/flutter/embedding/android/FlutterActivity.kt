/*
 * Stand-in for Flutter's FlutterActivity, whose engine no registry here serves. It is a plain
 * Activity with no Dart UI, so the app's host activities can be created and started.
 */
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
