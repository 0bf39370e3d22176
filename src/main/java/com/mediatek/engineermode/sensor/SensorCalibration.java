/*
 * Drives G-sensor, gyroscope and proximity-sensor calibration through EmSensor calls and keeps the
 * results in static fields that every caller shares. setCalibration turns an operation code into a
 * calibrate or clear call. On success it reads the calibration back into the per-sensor array that
 * getCalibrationData returns. doPSensorCalibration passes the cached min and max to the proximity
 * calibration and then refreshes them through getCurrentData. Those bounds start at zero, so
 * getCurrentData should run first to give the calibration real values.
 */
package com.mediatek.engineermode.sensor;

import com.mediatek.xlog.Xlog;

public class SensorCalibration {
    private static final String TAG = "SensorCalibration";

    public static final String CALIBRAION_TYPE = "type";

    public static final int GSENSOR = 0;
    public static final int GYROSCOPE = 1;

    public static final int DEFAULT_TOLERANCE = 0;
    /**
     * Same value as MSG_CLEAR_CALIBRARION, so callers can pass it as the operation argument of
     * setCalibration.
     */
    public static final int CLEAR_CALIBRATION = 2;

    /**
     * Passed as the argument of doGsensorCalibration or doGyroscopeCalibration: operation 0
     * selects TOLERANCE_20 and operation 1 selects TOLERANCE_40.
     */
    private static final int TOLERANCE_20 = 2;
    private static final int TOLERANCE_40 = 4;

    /**
     * Operation codes understood by setCalibration.
     */
    private static final int MSG_DO_CALIBRARION_20 = 0;
    private static final int MSG_DO_CALIBRARION_40 = 1;
    private static final int MSG_CLEAR_CALIBRARION = 2;

    // Psensor current data
 
    private static int mData = 0;
    private static int mHigh = 0;
    private static int mLow = 0;

    // Calibration min and max value
    private static int mMin = 0;
    private static int mMax = 0;

    /**
     * Replaced by a fresh clone on every readback, so an array returned earlier by
     * getCalibrationData keeps its old values.
     */
    private static float[] gsensorData = new float[3];
    private static float[] gyroData = new float[3];

    /**
     * Any type other than GSENSOR is read as the gyroscope. The array is cached even when the call
     * reports failure.
     */
    private static boolean getCalibration(int type){
        Xlog.d(TAG, "getGsensorCalibration()");
        float[] values = new float[3];
        int result;

        if (type == GSENSOR) {
            result = EmSensor.getGsensorCalibration(values);
            gsensorData = values.clone();
        } else {
            result = EmSensor.getGyroscopeCalibration(values);
            gyroData = values.clone();
        }

        Xlog.d(TAG, String.format("getGsensorCalibration(), ret %d, values %f, %f, %f", result,
                values[0], values[1], values[2]));

        return result == EmSensor.RET_SUCCESS;
    }

    public static boolean setCalibration(int type, int operation){
        
        Xlog.d(TAG, String.format("setCalibration(), operation %d", operation));
        // If type or operation matches no branch, no sensor call is made and this 0 is compared
        // with RET_SUCCESS as though it were a real return.
        int result = 0;

        if (type == GSENSOR) {
            if (operation == MSG_DO_CALIBRARION_20) {
                result = EmSensor.doGsensorCalibration(TOLERANCE_20);
            } else if (MSG_DO_CALIBRARION_40 == operation) {
                result = EmSensor.doGsensorCalibration(TOLERANCE_40);
            } else if (MSG_CLEAR_CALIBRARION == operation) {
                result = EmSensor.clearGsensorCalibration();
            }
        }
        else if (type == GYROSCOPE) {
            if (operation == MSG_DO_CALIBRARION_20) {
                result = EmSensor.doGyroscopeCalibration(TOLERANCE_20);
            } else if (MSG_DO_CALIBRARION_40 == operation) {
                result = EmSensor.doGyroscopeCalibration(TOLERANCE_40);
            } else if (MSG_CLEAR_CALIBRARION == operation) {
                result = EmSensor.clearGyroscopeCalibration();
            }
        }

        Xlog.d(TAG, String.format("setCalibration(), ret %d", result));

        if (result == EmSensor.RET_SUCCESS) {
            // A successful calibration still returns false if the readback fails.
            return getCalibration(type);
        }

        return false;
    }

    public static boolean doPSensorCalibration(){
        // Uses the bounds from the last getCurrentData call, which are both 0 before the first
        // one.
        int result = EmSensor.doPsensorCalibration(mMin, mMax);
        if (result == EmSensor.RET_SUCCESS) {
            getCurrentData();
            return true;
        }
        return false;
    }

    public static void getCurrentData() {
        
        // Get Psensor calibration data.
        Xlog.d(TAG, "getCurrentData()");
        mData = EmSensor.getPsensorData();
        Xlog.d(TAG, String.format("getPsensorData(), ret %d", mData));

        mMin = EmSensor.getPsensorMinValue();
        Xlog.d(TAG, String.format("getPsensorMinValue(), ret %d", mMin));

        mMax = EmSensor.getPsensorMaxValue();
        Xlog.d(TAG, String.format("getPsensorMaxValue(), ret %d", mMax));

        int[] data = new int[2];
        EmSensor.getPsensorThreshold(data);
        Xlog.d(TAG, String.format("getPsensorThreshold(), ret %d, %d", data[0], data[1]));

    }

    /**
     * Returns the cached array itself, so changes made by the caller alter the cache. Unknown
     * types give null.
     */
    public static float[] getCalibrationData(int type) {
        if (type == GSENSOR) {
            return gsensorData;
        } else if (type == GYROSCOPE) {
            return gyroData;
        } else {
            return null;
        }
    }

    /**
     * Value from the last getCurrentData call, 0 until one has run.
     */
    public static int getPsensorMinValue() {
        return mMin;
    }

    public static int getPsensorMaxValue() {
        return mMax;
    }
    
}
