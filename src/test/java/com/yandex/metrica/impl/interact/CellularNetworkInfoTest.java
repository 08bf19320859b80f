/*
 * Robolectric tests that set up shadow telephony and connectivity services, build a
 * CellularNetworkInfo from the application context and check each of its fields. They cover a full
 * cellular reading, a device with no operator, cell or signal, and operator strings that are too
 * short or contain a non-digit. setUp clears the CellInfoProvider singleton before each test so
 * that every test reads through its own Application's services.
 */
package com.yandex.metrica.impl.interact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.yandex.metrica.impl.CellInfoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CellularNetworkInfoTest {

    private Application context;
    private ShadowTelephonyManager telephony;
    private ShadowConnectivityManager connectivity;

    @Before
    public void setUp() throws Exception {
        // Robolectric makes a new Application for each test; the process-wide provider keeps the first.
        Field instance = CellInfoProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Starts each test with no active network, so networkType is null unless a test installs
        // one.
        connectivity.setActiveNetworkInfo(null);
    }

    @Test
    public void snapshotsTheCellularNetwork() {
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is written straight into the NetworkInfo so the "MOBILE" assertion has a
        // fixed value to compare against.
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        connectivity.setActiveNetworkInfo(mobile);
        // "25001" splits into country code 250 and operator code "01", which parses to 1 as the
        // assertion below expects.
        telephony.setNetworkOperator("25001");
        telephony.setNetworkOperatorName("Alpha");
        GsmCellLocation cellLocation = new GsmCellLocation();
        cellLocation.setLacAndCid(1234, 5678);
        telephony.setCellLocation(cellLocation);
        // A single GSM signal with rssi -75 is the first and only cell strength, so -75 is
        // expected back as the signal strength.
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(
                        CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).build()))
                .build());

        CellularNetworkInfo info = new CellularNetworkInfo(context);

        assertEquals("MOBILE", info.networkType);
        assertEquals("Alpha", info.operatorName);
        assertEquals(Integer.valueOf(250), info.countryCode);
        assertEquals(Integer.valueOf(1), info.operatorId);
        assertEquals(Integer.valueOf(5678), info.cellId);
        assertEquals(Integer.valueOf(1234), info.locationAreaCode);
        assertEquals(Integer.valueOf(-75), info.signalStrength);
    }

    @Test
    public void missingNetworkOperatorAndCellGiveNulls() {
        telephony.setNetworkOperator("");
        // A fresh GsmCellLocation has a lac and cid of -1, which both become null.
        telephony.setCellLocation(new GsmCellLocation());
        // An empty signal list has no first entry, so no strength is reported.
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.emptyList()).build());

        CellularNetworkInfo info = new CellularNetworkInfo(context);

        assertNull(info.networkType);
        assertNull(info.countryCode);
        assertNull(info.operatorId);
        assertNull(info.cellId);
        assertNull(info.locationAreaCode);
        assertNull(info.signalStrength);
    }

    @Test
    public void shortOrNonDigitOperatorGivesNoCodes() {
        telephony.setNetworkOperator("250");
        // "250" has exactly three characters and fails the longer-than-three check, so neither
        // code is parsed.
        CellularNetworkInfo shortOperator = new CellularNetworkInfo(context);
        assertNull(shortOperator.countryCode);
        assertNull(shortOperator.operatorId);

        // The letter O makes the operator part non-numeric, while the country part still parses.
        telephony.setNetworkOperator("250O1");
        CellularNetworkInfo nonDigitOperator = new CellularNetworkInfo(context);
        assertEquals(Integer.valueOf(250), nonDigitOperator.countryCode);
        assertNull(nonDigitOperator.operatorId);
    }

}
