/*
 * Runs one heartbeat flush as a WorkManager job, using the stored device id and key. It first
 * uploads the queued offline snapshots as a single batch. It then sends a live heartbeat built
 * from HeartbeatAlarmReceiver.captureState; the live reply can update the stored heartbeat
 * interval and the inbound SMS sync policy. A network error in either request makes WorkManager
 * retry the whole job. HTTP errors are only recorded, and the run then goes on to upload
 * diagnostics.
 */
package com.selvotro.sms.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.selvotro.sms.ApiManager;
import com.selvotro.sms.ApiService;
import com.selvotro.sms.database.local.AppDatabase;
import com.selvotro.sms.database.local.HeartbeatRecord;
import com.selvotro.sms.database.local.HeartbeatRecordDao;
import com.selvotro.sms.dtos.BatchHeartbeatResponseDTO;
import com.selvotro.sms.dtos.HeartbeatBatchInputDTO;
import com.selvotro.sms.dtos.HeartbeatBatchItemDTO;
import com.selvotro.sms.dtos.HeartbeatResponseDTO;
import com.selvotro.sms.helpers.DeviceDiagnostics;
import com.selvotro.sms.helpers.InboundSmsSyncPolicy;
import com.selvotro.sms.helpers.SharedPreferenceHelper;
import com.selvotro.sms.receivers.HeartbeatAlarmReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Uploads the offline heartbeat snapshots as one batch, sends a live heartbeat, applies the
 * server's settings from its reply, then uploads diagnostics and any crash report.
 */
public class HeartbeatFlushWorker extends Worker {
    public HeartbeatFlushWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Prefix for every diagnostic of this run; a missing input gives source_null.
        String source = "source_" + getInputData().getString("diagnostic_source");
        String deviceId = SharedPreferenceHelper.getSharedPreferenceString(context, "DEVICE_ID", "");
        String apiKey = SharedPreferenceHelper.getSharedPreferenceString(context, "API_KEY", "");
        // An unpaired phone ends in success rather than retry, because no retry could succeed
        // until a device id and key are stored.
        if (deviceId.isEmpty() || apiKey.isEmpty()) {
            DeviceDiagnostics.record(context, "heartbeat_flush_skipped", source + ":not_registered");
            return Result.success();
        }
        ApiService api = ApiManager.getApiService();
        try {
            HeartbeatRecordDao dao = AppDatabase.getInstance(context).heartbeatRecordDao();
            // All queued rows are read once, and that same list is sent and later deleted, so
            // snapshots queued during the upload are kept for the next run.
            List<HeartbeatRecord> queued = dao.getAll();
            if (!queued.isEmpty()) {
                List<HeartbeatBatchItemDTO> items = new ArrayList<>();
                for (HeartbeatRecord record : queued) items.add(toItem(record));
                Response<BatchHeartbeatResponseDTO> batch =
                        api.heartbeatBatch(deviceId, apiKey, new HeartbeatBatchInputDTO(items)).execute();
                // Rows are deleted only when the HTTP status is 2xx and the body's success flag is
                // true. A 2xx reply with success false keeps them, and the next flush sends them
                // again.
                if (batch.isSuccessful() && batch.body() != null && batch.body().success) {
                    dao.delete(queued);
                    DeviceDiagnostics.record(context, "heartbeat_batch_sent", source + ":count_" + queued.size());
                } else {
                    // A failed batch does not stop the live heartbeat below.
                    DeviceDiagnostics.record(context, "heartbeat_batch_failed", source + ":http_" + batch.code());
                }
            }

            // The live item is the state captured now, converted with the same toItem as the
            // queued rows.
            Response<HeartbeatResponseDTO> live = api.heartbeat(deviceId, apiKey,
                    toItem(HeartbeatAlarmReceiver.captureState(context))).execute();
            HeartbeatResponseDTO reply = live.body();
            if (live.isSuccessful() && reply != null) {
                // A null field in the reply leaves that setting as it is; a reply with an interval
                // of 15 stores 15 under HEARTBEAT_INTERVAL_MINUTES.
                if (reply.heartbeatIntervalMinutes != null) {
                    SharedPreferenceHelper.setSharedPreferenceInt(context, "HEARTBEAT_INTERVAL_MINUTES",
                            reply.heartbeatIntervalMinutes);
                }
                if (reply.inboundSmsSyncDisabled != null) {
                    InboundSmsSyncPolicy.apply(context, reply.inboundSmsSyncDisabled);
                }
                DeviceDiagnostics.record(context, "heartbeat_sent", source);
            } else {
                DeviceDiagnostics.record(context, "heartbeat_failed", source + ":http_" + live.code());
            }
        } catch (IOException e) {
            DeviceDiagnostics.recordFailure(context, "heartbeat_flush_failed", e);
            return Result.retry();
        }
        // Reached after any HTTP outcome, so diagnostics are uploaded even when both heartbeats
        // failed; only the retry path skips them.
        DeviceDiagnostics.recordRuntimeConditions(context);
        DeviceDiagnostics.flush(context, deviceId, apiKey);
        return Result.success();
    }

    /**
     * Copies the fields one by one; the local row id is not copied.
     */
    private static HeartbeatBatchItemDTO toItem(HeartbeatRecord record) {
        HeartbeatBatchItemDTO item = new HeartbeatBatchItemDTO();
        item.recordedAt = record.recordedAt;
        item.deviceUptimeMillis = record.deviceUptimeMillis;
        item.batteryPercentage = record.batteryPercentage;
        item.isCharging = record.isCharging;
        item.networkType = record.networkType;
        return item;
    }
}
