/*
 * Stand-in for Media3's WorkManagerScheduler (media3-exoplayer-workmanager), which no registry
 * here serves. It keeps the class name and the members the SDK calls, and hands the real work to
 * Media3's own PlatformScheduler (JobScheduler), whose job service the manifest declares.
 */
package androidx.media3.exoplayer.workmanager;

import android.content.Context;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;
import androidx.media3.exoplayer.scheduler.Requirements;
import androidx.media3.exoplayer.scheduler.Scheduler;

@UnstableApi
public final class WorkManagerScheduler implements Scheduler {

  private final PlatformScheduler platformScheduler;

  /** The work name becomes the JobScheduler job id, so one name keeps one scheduled job. */
  public WorkManagerScheduler(Context context, String workName) {
    platformScheduler = new PlatformScheduler(context, workName.hashCode());
  }

  @Override
  public boolean schedule(Requirements requirements, String servicePackage, String serviceAction) {
    return platformScheduler.schedule(requirements, servicePackage, serviceAction);
  }

  @Override
  public boolean cancel() {
    return platformScheduler.cancel();
  }

  @Override
  public Requirements getSupportedRequirements(Requirements requirements) {
    return platformScheduler.getSupportedRequirements(requirements);
  }
}
