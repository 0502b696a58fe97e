/*
 * Sets up the Flutter engine at startup: shares it through FlutterHelper so native code can reach
 * Dart, registers the native API and two plugins, and schedules push-trace uploads.
 */
package co.norlarel.clickup

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

import co.norlarel.clickup.widgets.WidgetPlugin

import unnamed.AbstractAndroidApi

class MainActivity: FlutterActivity() {

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    FlutterHelper.engine = flutterEngine
    AbstractAndroidApi.setUp(
      flutterEngine.dartExecutor.binaryMessenger,
      AndroidApi(this),
    )
    flutterEngine.plugins.add(WidgetPlugin())
    flutterEngine.plugins.add(CallServicePlugin)
    PushTraceUploader.schedule(this)
  }

}
