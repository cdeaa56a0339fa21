/*
 * Binds the shared storage to the v2 TC string key and adds reading and writing of the CMP SDK id
 * as an int.
 */
package com.gartetro.iab.storage;

import android.content.Context;

/**
 * TCF v2 storage: the IABTCF_ keys.
 */
public class CMPStorageV2 extends CMPStorage {

    private static final String CMP_SDK_ID = "IABTCF_CmpSdkID";
    private static final String TC_STRING = "IABTCF_TCString";

    public CMPStorageV2(Context context) {
        super(context);
    }

    @Override
    protected String consentStringKey() {
        return TC_STRING;
    }

    public int getSdkId() {
        // 0 when no id has been written.
        return preferences.getInt(CMP_SDK_ID, 0);
    }

    public void setSdkId(int sdkId) {
        preferences.edit().putInt(CMP_SDK_ID, sdkId).apply();
    }
}
