/*
 * Keeps the main socket open through a periodic job. Each run asks EMainSocket to open the socket,
 * and if the socket reports open right after that call, tells App that socket work has ended.
 */
package io.edo.edomobile;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import io.edo.api.edo.EMainSocket;
import io.edo.api.edo.support.EWebSocket;
import io.edo.ui.utils.eLog;

import java.util.concurrent.TimeUnit;

@TargetApi(21)
public class SocketJobService extends JobService {

	/**
	 * Three hours, or 10800000 ms, between job runs.
	 */
	public static final long INTERVAL = TimeUnit.HOURS.toMillis(3);

	public boolean onStartJob(JobParameters params) {
		EMainSocket.getInstance().open();
		EWebSocket mainSocket = EMainSocket.getInstance().getWebSocket();
		eLog.w("JOB SCHEDULER", "CHECK SOCKET Open: " + mainSocket.isOpen() + ", Opening: " + mainSocket.isOpening());
		if (mainSocket.isOpen()) {
			App.getInstance().onSocketEndWork();
		}
		// Returning false tells the scheduler that the job's work is done when this method
		// returns.
		return false;
	}

	public static void startPeriodically(Context context) {
		ComponentName serviceComponent = new ComponentName(context, SocketJobService.class);
		// The job id is fixed at 0, so a later call replaces the job scheduled earlier instead of
		// adding another.
		JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
		builder.setPeriodic(INTERVAL);
		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (jobScheduler != null) {
			jobScheduler.schedule(builder.build());
		}
	}

	/**
	 * Returning true asks the scheduler to reschedule the job when it is stopped early.
	 */
	public boolean onStopJob(JobParameters params) {
		return true;
	}

}
