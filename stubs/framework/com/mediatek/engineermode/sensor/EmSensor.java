// Stand-in for the device's sensor-calibration bridge (EmSensor, native code that talks to the
// sensor drivers); called members only. It keeps what the drivers keep: the reading each sensor
// gives now, the calibration offsets stored by the last calibration and the proximity thresholds.
// Calibrating takes the current reading against the sensor at rest (lying flat: 0, 0, g for the
// G-sensor; 0, 0, 0 for the gyroscope) and stores the difference; clearing stores zeros.
package com.mediatek.engineermode.sensor;

import android.hardware.SensorManager;

public class EmSensor {
    public static final int RET_SUCCESS = 1;

    private static float[] sGsensorReading = {0f, 0f, SensorManager.GRAVITY_EARTH};
    private static float[] sGyroReading = new float[3];
    private static float[] sGsensorCalibration = new float[3];
    private static float[] sGyroCalibration = new float[3];
    private static int sPsensorData;
    private static int sPsensorMin;
    private static int sPsensorMax;
    private static int[] sPsensorThreshold = new int[2];

    public static int getGsensorCalibration(float[] out) {
        System.arraycopy(sGsensorCalibration, 0, out, 0, 3);
        return RET_SUCCESS;
    }

    public static int getGyroscopeCalibration(float[] out) {
        System.arraycopy(sGyroCalibration, 0, out, 0, 3);
        return RET_SUCCESS;
    }

    public static int doGsensorCalibration(int tolerance) {
        sGsensorCalibration = new float[] {sGsensorReading[0], sGsensorReading[1],
                sGsensorReading[2] - SensorManager.GRAVITY_EARTH};
        return RET_SUCCESS;
    }

    public static int clearGsensorCalibration() {
        sGsensorCalibration = new float[3];
        return RET_SUCCESS;
    }

    public static int doGyroscopeCalibration(int tolerance) {
        sGyroCalibration = sGyroReading.clone();
        return RET_SUCCESS;
    }

    public static int clearGyroscopeCalibration() {
        sGyroCalibration = new float[3];
        return RET_SUCCESS;
    }

    /** Stores min and max as the proximity thresholds (high, low). */
    public static int doPsensorCalibration(int min, int max) {
        sPsensorThreshold = new int[] {max, min};
        return RET_SUCCESS;
    }

    public static int getPsensorData() {
        return sPsensorData;
    }

    public static int getPsensorMinValue() {
        return sPsensorMin;
    }

    public static int getPsensorMaxValue() {
        return sPsensorMax;
    }

    public static int getPsensorThreshold(int[] out) {
        System.arraycopy(sPsensorThreshold, 0, out, 0, 2);
        return RET_SUCCESS;
    }
}
