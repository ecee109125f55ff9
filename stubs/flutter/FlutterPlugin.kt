// Stands in for Flutter's embedding (io.flutter.embedding.engine.plugins), which no registry
// serves here: only what the plugin calls.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Holds only the messenger; Flutter's binding also gives the application context and more.
     */
    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}
