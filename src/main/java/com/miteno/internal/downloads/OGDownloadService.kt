/*
 * Runs downloads as a foreground service on Media3's DownloadService. The download manager and
 * config come from OGDownloadsFacade, and rescheduling goes through WorkManager under a fixed work
 * name. The ongoing notification is rebuilt from whichever downloads are currently downloading.
 */
package com.miteno.internal.downloads

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler
import androidx.media3.exoplayer.workmanager.WorkManagerScheduler
import com.miteno.core.R
import com.miteno.core.internal.playback.OGDownloadsFacade

@OptIn(UnstableApi::class)
internal class OGDownloadService : DownloadService(
    FOREGROUND_NOTIFICATION_ID,
    DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    CHANNEL_ID,
    R.string.og_downloads_channel_name,
    0,
) {

    override fun onCreate() {
        super.onCreate()

        val config = OGDownloadsFacade.requireInstance(applicationContext).config

        // A custom channel name replaces the default channel created by DownloadService.
        if (config.notificationChannelName != "Downloads") {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, config.notificationChannelName, NotificationManager.IMPORTANCE_LOW)
                )
        }
    }

    override fun getDownloadManager(): DownloadManager =
        OGDownloadsFacade.requireInstance(applicationContext).downloadManager

    override fun getScheduler(): Scheduler = WorkManagerScheduler(applicationContext, WORK_NAME)

    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int,
    ): Notification {
        val config = OGDownloadsFacade.requireInstance(applicationContext).config
        // A zero resource ID means no icon is configured, so the system download icon is used
        // instead.
        val icon = config.notificationSmallIconRes.takeIf { it != 0 }
            ?: android.R.drawable.stat_sys_download

        val active = downloads.filter { it.state == Download.STATE_DOWNLOADING }
        // Negative percentages mean the progress is unknown, so they are dropped before averaging,
        // and the result is truncated. For example, 40, 75 and -1 give 57. If no download has a
        // known percentage, progress is null.
        val progress = active
            .mapNotNull { it.percentDownloaded.takeIf { p -> p >= 0 } }
            .takeIf { it.isNotEmpty() }
            ?.average()?.toInt()

        val title = when {
            active.isEmpty() -> "Downloads"
            // A single download is titled with its request data decoded as UTF-8, or "Downloading"
            // when that data is empty.
            active.size == 1 -> active.first().request.data.decodeToString().ifEmpty { "Downloading" }
            else -> "Downloading ${active.size} items"
        }

        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setOngoing(true)
            .apply {
                // A known average gives a determinate bar, active downloads with no known
                // percentage give an indeterminate bar, and no active downloads give no bar.
                when {
                    progress != null -> setProgress(100, progress, false)
                    active.isNotEmpty() -> setProgress(0, 0, true)
                }
            }
            .build()
    }

    private companion object {

        const val FOREGROUND_NOTIFICATION_ID = 1633

        const val CHANNEL_ID = "miteno_downloads"

        const val WORK_NAME = "miteno_downloads"
    }

}
