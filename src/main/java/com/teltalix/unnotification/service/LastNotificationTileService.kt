/*
 * Quick Settings tile that, when clicked, broadcasts every intent held in Application.app.intents;
 * the other callbacks only log, apart from marking the tile active each time it starts listening.
 */
package com.teltalix.unnotification.service

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.teltalix.unnotification.Application
import com.teltalix.unnotification.util.logD

class LastNotificationTileService : TileService() {
    override fun onCreate() {
        super.onCreate()

        logD("Tile service created")
    }

    override fun onDestroy() {
        super.onDestroy()

        logD("Tile service destroyed")
    }

    override fun onClick() {
        super.onClick()

        logD("Tile clicked")

        // Send every pending broadcast intent held by the application
        Application.app.intents.forEach { sendBroadcast(it) }
    }

    override fun onStartListening() {
        super.onStartListening()

        logD("Tile service now listening")

        // qsTile may be null, hence the safe calls; the state is set on each listening start, so
        // the tile always shows as active while it is visible.
        qsTile?.state = Tile.STATE_ACTIVE
        qsTile?.updateTile()
    }

    override fun onStopListening() {
        super.onStopListening()

        logD("Tile service stopped listening")
    }

    override fun onTileAdded() {
        super.onTileAdded()

        logD("Tile added")
    }

    override fun onTileRemoved() {
        super.onTileRemoved()

        logD("Tile removed")
    }
}
