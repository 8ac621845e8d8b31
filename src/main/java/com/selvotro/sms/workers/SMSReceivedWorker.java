/*
 * Forwards received SMS queued in Room to the server, with one WorkManager job per row.
 * reenqueuePending walks the queue in the background and enqueues a network-constrained unique job
 * for each row id. Each job loads its row, posts it with the stored device id and key, and deletes
 * it after a 2xx reply. While inbound sync is disabled, no jobs are enqueued and no row is
 * forwarded, so the rows stay queued.
 */
package com.selvotro.sms.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.selvotro.sms.ApiManager;
import com.selvotro.sms.database.local.AppDatabase;
import com.selvotro.sms.database.local.PendingReceivedSms;
import com.selvotro.sms.database.local.PendingReceivedSmsDao;
import com.selvotro.sms.dtos.SMSForwardResponseDTO;
import com.selvotro.sms.helpers.DeviceDiagnostics;
import com.selvotro.sms.helpers.InboundSmsSyncPolicy;
import com.selvotro.sms.helpers.SharedPreferenceHelper;

import java.io.IOException;
import java.util.concurrent.Executors;

import retrofit2.Response;

/**
 * Forwards one received SMS, stored in Room, to the server and drops it once accepted.
 */
public class SMSReceivedWorker extends Worker {
    /**
     * Input key that holds the id of the row a job forwards.
     */
    private static final String SMS_ID = "pending_sms_id";

    public SMSReceivedWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** Enqueues one unique work per pending row, off the main thread, unless sync is disabled. */
    public static void reenqueuePending(Context context) {
        Context app = context.getApplicationContext();
        // Each call gets a new single-thread executor, which keeps the Room reads off the caller's
        // thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            if (InboundSmsSyncPolicy.isDisabled(app)) return;
            for (PendingReceivedSms sms : AppDatabase.getInstance(app).pendingReceivedSmsDao().getAll()) {
                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SMSReceivedWorker.class)
                        .setInputData(new Data.Builder().putLong(SMS_ID, sms.id).build())
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .addTag("sms_received")
                        .build();
                // A unique name per row with KEEP means that calling this again while a row's job
                // is still queued or running adds no duplicate; for example, row 42 has at most
                // one pending sms_received_42.
                WorkManager.getInstance(app).enqueueUniqueWork("sms_received_" + sms.id,
                        ExistingWorkPolicy.KEEP, request);
            }
        });
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Disabled sync ends the job as success, so WorkManager does not retry it. The row stays
        // in the queue for a later reenqueuePending.
        if (InboundSmsSyncPolicy.isDisabled(context)) return Result.success();
        PendingReceivedSmsDao dao = AppDatabase.getInstance(context).pendingReceivedSmsDao();
        // A missing input gives -1, which matches no row. A row that is already deleted also gives
        // null, and the job finishes.
        PendingReceivedSms sms = dao.getById(getInputData().getLong(SMS_ID, -1));
        if (sms == null) return Result.success();
        String deviceId = SharedPreferenceHelper.getSharedPreferenceString(context, "DEVICE_ID", "");
        String apiKey = SharedPreferenceHelper.getSharedPreferenceString(context, "API_KEY", "");
        try {
            Response<SMSForwardResponseDTO> response =
                    ApiManager.getApiService().forwardReceivedSms(deviceId, apiKey, sms).execute();
            // A non-2xx reply is final: the job fails without retry, and the row stays in Room
            // until a later reenqueuePending.
            if (!response.isSuccessful()) {
                DeviceDiagnostics.record(context, "received_sms_forward_failed", "http_" + response.code());
                return Result.failure();
            }
            // The row is deleted after any 2xx reply; the body's success flag is not read.
            dao.delete(sms);
            return Result.success();
        } catch (IOException e) {
            DeviceDiagnostics.recordFailure(context, "received_sms_forward_failed", e);
            // A network error retries the job under WorkManager's backoff, and the row is kept.
            return Result.retry();
        }
    }
}
