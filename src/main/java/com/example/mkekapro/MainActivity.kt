/*
 * Android activity that hosts the Flutter app, using FlutterActivity's default behaviour
 * unchanged.
 */
package com.example.mkekapro

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity()
