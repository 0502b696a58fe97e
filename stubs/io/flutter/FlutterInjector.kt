// Stand-in for Flutter's embedding (not served by any registry): only the members the app calls.
package io.flutter

class FlutterInjector private constructor() {
    fun flutterLoader() = FlutterLoader()

    /** The stand-in engine has no compiled Dart bundle; the path only names one. */
    class FlutterLoader {
        fun findAppBundlePath() = "flutter_assets"
    }

    companion object {
        private val instance = FlutterInjector()

        @JvmStatic
        fun instance() = instance
    }
}
