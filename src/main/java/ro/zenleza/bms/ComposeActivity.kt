package ro.zenleza.bms

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.ViewModelProvider

class ComposeActivity : ComponentActivity() {
    private lateinit var model: MobileState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dark styles give light system-bar icons; the status bar stays transparent over the
        // content.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.rgb(9, 14, 23)),
        )
        // Obtained from ViewModelProvider so the same model survives configuration changes; it
        // must exist before the extra checks and setContent below use it.
        model = ViewModelProvider(this)[MobileState::class.java]
        // The app_update extra opens the updater; it is one-shot, so it is
        // cleared to keep it from firing again on a later create.
        if (intent.getBooleanExtra("app_update", false)) {
            intent.removeExtra("app_update")
            model.appUpdates.open()
        }
        setContent {
            BackHandler(enabled = model.selected != null || model.socDevice != null) {
                // Back from the SoC view returns to the BMS view; back from
                // BMS details returns to the list.
                if (model.socDevice != null) model.closeSoc() else model.back()
            }
            ZyraApplication(model)
            // Device deep-link: the ota_device / battery_device extra names the
            // fleet battery to open. Runs whenever the fleet changes, so it also
            // works when the intent arrives before the first load; ota_device
            // additionally opens the OTA panel.
            LaunchedEffect(model.fleet) {
                val id = intent.getStringExtra("ota_device")
                    ?: intent.getStringExtra("battery_device") ?: return@LaunchedEffect
                // An unknown id or an unloaded fleet returns before the extras are removed, so a
                // later fleet change can still match them.
                val battery = model.fleet?.batteries?.firstOrNull { it.id == id } ?: return@LaunchedEffect
                // Read before the removals below; checked after them it would always be false and
                // the OTA panel would never open.
                val openOta = intent.hasExtra("ota_device")
                intent.removeExtra("ota_device")
                intent.removeExtra("battery_device")
                model.select(battery, ota = openOta)
            }
        }
    }

    // A new intent while the activity is already running arrives here: stash
    // it, refresh, and surface the updater panel if it carries the
    // app-update extra.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the activity intent lets the LaunchedEffect, which reads intent, see these
        // extras when the fleet next changes.
        setIntent(intent)
        model.refresh()
        if (intent.getBooleanExtra("app_update", false)) {
            intent.removeExtra("app_update")
            model.appUpdates.open()
        }
        // The same device extras are deep-linked here too; if the fleet isn't
        // loaded yet, the LaunchedEffect re-runs once it changes.
        val id = intent.getStringExtra("ota_device")
            ?: intent.getStringExtra("battery_device") ?: return
        val battery = model.fleet?.batteries?.firstOrNull { it.id == id } ?: return
        // Same ordering as above: hasExtra must run before the extras are cleared.
        val openOta = intent.hasExtra("ota_device")
        intent.removeExtra("ota_device")
        intent.removeExtra("battery_device")
        model.select(battery, ota = openOta)
    }

    // Tells the model whether the app is in the foreground.
    override fun onStart() {
        super.onStart()
        model.foreground(true)
    }

    override fun onStop() {
        model.foreground(false)
        super.onStop()
    }
}
