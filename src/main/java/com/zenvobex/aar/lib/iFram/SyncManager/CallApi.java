/*
 * Public entry point for service calls; it passes the parameters and URL straight to CallApiImpl
 * and returns the reply text unchanged.
 */
package com.zenvobex.aar.lib.iFram.SyncManager;

import android.content.Context;

import com.zenvobex.aar.lib.iFram.ServicePram;
import com.zenvobex.aar.lib.internal.iFram.SyncManager.CallApiImpl;

import java.util.ArrayList;

public class CallApi {

    public static String CallService(Context context, ArrayList<ServicePram> Params, String url) {
        return CallApiImpl.CallService(context, Params, url);
    }
}
