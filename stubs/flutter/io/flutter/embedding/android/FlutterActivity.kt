// Stands in for the Flutter embedding, which no registry here serves: an Activity that builds a
// FlutterEngine, hands it to configureFlutterEngine and shows a focusable view in Flutter's place.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import android.view.View
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
        val flutterView = View(this)
        flutterView.id = FLUTTER_VIEW_ID
        flutterView.isFocusable = true
        flutterView.isFocusableInTouchMode = true
        setContentView(flutterView)
        flutterView.requestFocus()
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    companion object {
        val FLUTTER_VIEW_ID = View.generateViewId()
    }
}
