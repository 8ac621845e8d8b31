/*
 * Turns a throwable into one short diagnostic line made of three pieces. The first is a category
 * taken from the first recognised network or parse exception in its cause chain. The second is the
 * simple class names of up to four links of that chain. The third is the top stack frame of the
 * outer throwable. For example, an IOException caused by UnknownHostException gives
 * "category_dns:IOException:cause_UnknownHostException:at_…". The result is capped at 160
 * characters.
 */
package com.selvotro.sms.helpers;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Converts network failures into short diagnostic labels.
 */
public final class DiagnosticFailure {
    private DiagnosticFailure() {
    }

    /**
     * A null failure gives just "category_other:".
     */
    public static String describe(Throwable failure) {
        StringBuilder builder = new StringBuilder();
        Throwable cursor = failure;
        int causeDepth = 0;
        // Only four class names are written, while the category search below looks up to eight
        // links deep.
        while (cursor != null && causeDepth < 4) {
            if (causeDepth > 0) {
                builder.append(":cause_");
            }
            builder.append(cursor.getClass().getSimpleName());
            Throwable cause = cursor.getCause();
            // Stops on a throwable that names itself as its cause, which would otherwise repeat.
            if (cause == cursor) {
                break;
            }
            cursor = cause;
            causeDepth++;
        }

        String category = "other";
        cursor = failure;
        // The order of the tests matters: ConnectException and NoRouteToHostException are
        // SocketExceptions, so they must be checked before the general SocketException test.
        for (int depth = 0; cursor != null && depth < 8; depth++) {
            if (cursor instanceof UnknownHostException) {
                category = "dns";
                break;
            }
            if (cursor instanceof SSLException) {
                category = "tls";
                break;
            }
            if (cursor instanceof SocketTimeoutException) {
                category = "timeout";
                break;
            }
            if (cursor instanceof ConnectException) {
                category = "connect";
                break;
            }
            if (cursor instanceof NoRouteToHostException) {
                category = "no_route";
                break;
            }
            if (cursor instanceof SocketException) {
                category = "socket";
                break;
            }
            if (cursor instanceof JsonParseException) {
                category = "response_parse";
                break;
            } else if (cursor instanceof IOException) {
                category = "io";
            }
            Throwable cause = cursor.getCause();
            if (cause == cursor) {
                break;
            }
            cursor = cause;
        }
        // The category goes in front only after the chain names have been written, because it
        // needs a separate walk.
        builder.insert(0, "category_" + category + ":");

        // Only the outer throwable's frame is used, not the frame of the root cause.
        if (failure != null && failure.getStackTrace().length > 0) {
            StackTraceElement frame = failure.getStackTrace()[0];
            builder.append(":at_").append(frame.getClassName())
                    .append('.').append(frame.getMethodName())
                    .append(':').append(frame.getLineNumber());
        }

        // The cut can land in the middle of the frame text.
        return builder.length() > 160 ? builder.substring(0, 160) : builder.toString();
    }
}
