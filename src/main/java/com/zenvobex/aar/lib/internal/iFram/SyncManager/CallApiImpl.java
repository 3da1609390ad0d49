/*
 * Makes one blocking HTTP POST per call. The body comes from ServicePram.getServicePram, encoded
 * as UTF-8 JSON, and the whole reply is read into memory and decoded as UTF-8.
 */
package com.zenvobex.aar.lib.internal.iFram.SyncManager;

import android.content.Context;

import com.zenvobex.aar.lib.iFram.ServicePram;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Posts the parameters to the sync service as one JSON body and returns the reply's body. Any
 * failure returns a text that starts with "Exception".
 */
public class CallApiImpl {

    public static String CallService(Context context, ArrayList<ServicePram> Params, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(ServicePram.getServicePram(Params).getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getInputStream throws for an HTTP error status, so such replies also end as the
            // Exception text instead of their body.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Copies until read signals the end with -1; the buffer is never empty, so read
                // never returns 0 here.
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } catch (Exception ex) {
            return "Exception: " + ex;
        } finally {
            // The connection is released on both the success path and the failure path; it is
            // still null only when opening the URL failed.
            if (connection != null)
                connection.disconnect();
        }
    }
}
