/*
 * Reads the current mobile network's identity from the telephony service and packs it into an
 * immutable CellInfoSnapshot. getInstance lazily creates one provider per process, and that
 * provider keeps only the application context. Each getSnapshot call queries TelephonyManager
 * afresh, so snapshots share no state beyond that context. Operator codes, the GSM cell location
 * and the first cell signal reading each become a nullable Integer, where null means the platform
 * gave no usable value.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import java.util.List;

public class CellInfoProvider {

    private static final int COUNTRY_CODE_LENGTH = 3;
    private static final int UNKNOWN_CELL_VALUE = -1;

    private static volatile CellInfoProvider instance;

    private final Context context;

    private CellInfoProvider(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking on the volatile field builds the instance once. The first caller's
     * application context is kept for the life of the process, and later contexts are ignored.
     */
    public static CellInfoProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (CellInfoProvider.class) {
                if (instance == null) {
                    instance = new CellInfoProvider(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public CellInfoSnapshot getSnapshot() {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String networkOperator = telephonyManager.getNetworkOperator();
        Integer countryCode = null;
        Integer operatorId = null;
        // The first three characters are taken as the country code and the rest as the operator
        // code, so "25001" gives 250 and 1. "250" is not longer than three characters and yields
        // no codes at all.
        if (networkOperator != null && networkOperator.length() > COUNTRY_CODE_LENGTH) {
            countryCode = parseDigits(networkOperator.substring(0, COUNTRY_CODE_LENGTH));
            operatorId = parseDigits(networkOperator.substring(COUNTRY_CODE_LENGTH));
        }

        Integer cellId = null;
        Integer locationAreaCode = null;
        CellLocation cellLocation = telephonyManager.getCellLocation();
        // Only GSM locations are read; any other CellLocation type leaves the cell id and area
        // code null.
        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
            cellId = knownCellValue(gsmCellLocation.getCid());
            locationAreaCode = knownCellValue(gsmCellLocation.getLac());
        }

        Integer signalStrength = null;
        SignalStrength strength = telephonyManager.getSignalStrength();
        if (strength != null) {
            List<CellSignalStrength> cellStrengths = strength.getCellSignalStrengths();
            // Only the first reported cell signal is used, and an empty list is treated like an
            // unavailable reading, so the strength stays null.
            int dbm = cellStrengths.isEmpty() ? CellInfo.UNAVAILABLE : cellStrengths.get(0).getDbm();
            if (dbm != CellInfo.UNAVAILABLE) {
                signalStrength = dbm;
            }
        }

        return new CellInfoSnapshot(telephonyManager.getNetworkOperatorName(), countryCode, operatorId,
                cellId, locationAreaCode, signalStrength);
    }

    /**
     * Each half of the operator string is checked separately, so "250O1" still yields country 250
     * with a null operator id.
     */
    private static Integer parseDigits(String value) {
        return TextUtils.isDigitsOnly(value) ? Integer.valueOf(value) : null;
    }

    /**
     * Maps -1 to null, so an unknown cid or lac reads the same as an absent one.
     */
    private static Integer knownCellValue(int value) {
        return value != UNKNOWN_CELL_VALUE ? value : null;
    }

    /**
     * Holds the result of one getSnapshot call; each Integer field is null when its value was
     * missing, unavailable or not all digits.
     */
    public static class CellInfoSnapshot {

        private final String operatorName;
        private final Integer countryCode;
        private final Integer operatorId;
        private final Integer cellId;
        private final Integer locationAreaCode;
        private final Integer signalStrength;

        CellInfoSnapshot(String operatorName, Integer countryCode, Integer operatorId,
                         Integer cellId, Integer locationAreaCode, Integer signalStrength) {
            this.operatorName = operatorName;
            this.countryCode = countryCode;
            this.operatorId = operatorId;
            this.cellId = cellId;
            this.locationAreaCode = locationAreaCode;
            this.signalStrength = signalStrength;
        }

        public String getOperatorName() {
            return operatorName;
        }

        public Integer getCountryCode() {
            return countryCode;
        }

        public Integer getOperatorId() {
            return operatorId;
        }

        public Integer getCellId() {
            return cellId;
        }

        public Integer getLocationAreaCode() {
            return locationAreaCode;
        }

        public Integer getSignalStrength() {
            return signalStrength;
        }
    }

}
