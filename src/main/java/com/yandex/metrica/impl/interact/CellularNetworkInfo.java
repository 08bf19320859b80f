/*
 * Takes a one-time snapshot of the device's cellular state when constructed and renders it as one
 * delimited string of key and value pairs. The constructor reads operator, country, cell, area and
 * signal values from the CellInfoProvider snapshot and the network type from NetworkTypeProvider,
 * storing them in final fields. toString pairs each field with a key from StringDecryptor.decrypt,
 * then joins only the pairs with non-empty values.
 */
package com.yandex.metrica.impl.interact;

import android.content.Context;
import android.text.TextUtils;

import com.yandex.metrica.impl.NetworkTypeProvider;
import com.yandex.metrica.impl.CellInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class CellularNetworkInfo {

    /**
     * All fields are set once in the constructor, so an instance never reflects changes made after
     * it was built.
     */
    public final String networkType;
    public final String operatorName;
    public final Integer countryCode;
    public final Integer operatorId;
    public final Integer cellId;
    public final Integer locationAreaCode;
    public final Integer signalStrength;

    public CellularNetworkInfo(Context context) {
        CellInfoProvider.CellInfoSnapshot cellInfo = CellInfoProvider.getInstance(context).getSnapshot();
        NetworkTypeProvider.NetworkInfoSnapshot networkInfo = NetworkTypeProvider.getNetworkInfo(context);

        // NetworkTypeProvider may return null; networkType then stays null and toString leaves
        // that pair out.
        this.networkType = networkInfo != null ? networkInfo.type : null;
        this.operatorName = cellInfo.getOperatorName();
        this.operatorId = cellInfo.getOperatorId();
        this.countryCode = cellInfo.getCountryCode();
        this.cellId = cellInfo.getCellId();
        this.locationAreaCode = cellInfo.getLocationAreaCode();
        this.signalStrength = cellInfo.getSignalStrength();
    }

    @Override
    public String toString() {
        // A HashMap is used, so the order of pairs in the output follows its iteration order, not
        // the order of these put calls.
        Map<String, String> keysAndValues = new HashMap<String, String>();
        keysAndValues.put(StringDecryptor.decrypt(""), networkType);
        keysAndValues.put(StringDecryptor.decrypt(""), operatorName);
        // Null numbers map to a null value rather than the text "null", so the emptiness check
        // below drops them.
        keysAndValues.put(StringDecryptor.decrypt(""), countryCode != null ? String.valueOf(countryCode) : null);
        keysAndValues.put(StringDecryptor.decrypt(""), operatorId != null ? String.valueOf(operatorId) : null);
        keysAndValues.put(StringDecryptor.decrypt(""), cellId != null ? String.valueOf(cellId) : null);
        keysAndValues.put(StringDecryptor.decrypt(""), locationAreaCode != null ? String.valueOf(locationAreaCode) : null);
        keysAndValues.put(StringDecryptor.decrypt(""), signalStrength != null ? String.valueOf(signalStrength) : null);

        String delimiter = StringDecryptor.decrypt("");
        String equalSign = StringDecryptor.decrypt("");

        StringBuilder infoBuilder = new StringBuilder();

        // splitter starts empty so the first kept pair has no leading delimiter; from then on the
        // delimiter goes before each pair, giving key, equal sign, value, delimiter, key, equal
        // sign, value for two kept pairs.
        String splitter = "";
        for (Map.Entry<String, String> param : keysAndValues.entrySet()) {
            String value = param.getValue();
            if (!TextUtils.isEmpty(value)) {
                infoBuilder.append(splitter)
                           .append(param.getKey())
                           .append(equalSign)
                           .append(value);
                splitter = delimiter;
            }
        }

        return infoBuilder.toString();
    }

}
