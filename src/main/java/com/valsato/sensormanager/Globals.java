/*
 * Holds, for the whole application, the signed-in user's local database id and cloud patient UUID,
 * which MainActivity sets at login and the device screens read.
 */
package com.valsato.sensormanager;

import android.app.Application;

import java.util.UUID;

public class Globals extends Application{


    private int userId;

    private UUID cloudPatientId;

    public int getUserId(){
        return this.userId;
    }
    public void setUserId(int userId){
        this.userId = userId;
    }

    public UUID getCloudPatientId() {
        return cloudPatientId;
    }

    public void setCloudPatientId(UUID cloudPatientId) {
        this.cloudPatientId = cloudPatientId;
    }
}
