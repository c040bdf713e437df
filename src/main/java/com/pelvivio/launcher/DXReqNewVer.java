/*
 * Polls a server endpoint while isWait is true, reading the "status" field of each JSON reply and
 * pausing three seconds between requests. The loop ends successfully when the status is "present".
 */
package com.pelvivio.launcher;

import android.util.Log;

import org.apache.http.util.TextUtils;
import org.json.JSONObject;

class DXReqNewVer implements Runnable {
    /**
     * Must be true before run starts, or no request is made; run clears it on "present".
     */
    public boolean isWait;

    @Override
    public void run() {
        try {
            while (this.isWait) {
                String res = MainActivity.GetReq(MainActivity.Get_URL_REQNEWVER(), true);

                // An empty reply or missing status returns at once, skipping the final "TASK DONE"
                // log.
                if (TextUtils.isEmpty(res))
                    return;

                JSONObject result = MainActivity.GetJsonDic(res);

                if (result == null || !result.has("status"))
                    return;

                String status = result.getString("status");

                MainActivity.LogT("[DXReqNewVer]: Server task status: %s", status);

                if (status.equals("present")) {
                    this.isWait = false;

                    break;
                }

                // An interrupt here lands in the catch, which still reaches the final log.
                Thread.sleep(3000);
            }
        }
        catch (Exception e) {
            Log.e("Error", "Error: " + e.toString());
        }

        MainActivity.LogT("[DXReqNewVer]: TASK DONE");
    }
}
