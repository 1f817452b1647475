/*
 * Registers the current device in the background. It runs only while a user is signed in and there
 * is a network connection, and it retries when MFAHAwsDeviceRegistration.registerCurrentDevice
 * reports failure. The schedule method queues a single unique job, and doWork turns the boolean
 * from registration into success or a retry.
 */
package com.raltefen

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.TimeUnit

class MFAHDeviceRegistrationWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing user ends the job as a success, so it does not retry. It runs again only if
        // schedule is called again.
        if (FirebaseAuth.getInstance().currentUser == null) {
            Log.i("MFAHAwsDevice", "Worker stopped: no signed-in user")
            return Result.success()
        }
        return if (MFAHAwsDeviceRegistration.registerCurrentDevice()) {
            Log.i("MFAHAwsDevice", "AWS registration worker successful")
            Result.success()
        } else {
            Log.w("MFAHAwsDevice", "AWS registration worker retry scheduled")
            Result.retry()
        }
    }

    companion object {
        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequest.Builder(MFAHDeviceRegistrationWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // KEEP means a job that is already queued or running under this name stays, and the
            // new request is dropped.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "mfah_aws_device_registration",
                ExistingWorkPolicy.KEEP,
                request
            )
            Log.i("MFAHAwsDevice", "AWS registration worker queued")
        }
    }
}
