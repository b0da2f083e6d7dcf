/*
 * Stand-in for the Mimopay payment SDK (served nowhere): no payment gateway is here.
 * Each payment answers unpaid, with what it was asked: the channel, the amount where one is given,
 * the currency in force and the transaction id.
 */
package com.mimopay;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class Mimopay {
    static final String TAG = "Mimopay";
    private final String mTransactionId;
    private final MimopayInterface mInterface;
    private String mCurrency;

    public Mimopay(Context context, String accountId, String merchantCode, String productName, String transactionId,
                   String keyStaging, String keyGateway, String currency, MimopayInterface mimopayInterface) {
        mTransactionId = transactionId;
        mCurrency = currency;
        mInterface = mimopayInterface;
    }

    public void enableGateway(boolean enable) { Log.i(TAG, "gateway " + enable); }
    public void enableLog(boolean enable) { Log.i(TAG, "log " + enable); }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    public void executeTopup(String channel) { unpaid(channel); }
    public void executeATMs(String channel, String amount) { unpaid(channel, amount); }
    public void executeUPointHrn() { unpaid("upoint_hrn"); }
    public void executeUPointAirtime(String amount) { unpaid("upoint_airtime", amount); }
    public void executeXLAirtime(String amount) { unpaid("xl_airtime", amount); }
    public void executeXLHrn() { unpaid("xl_hrn"); }
    public void executeIndosatAirtime(String amount) { unpaid("indosat_airtime", amount); }
    public void executeMPointAirtime(String amount) { unpaid("mpoint_airtime", amount); }
    public void executeDPointAirtime(String amount) { unpaid("dpoint_airtime", amount); }
    public void executeCelcomAirtime(String amount) { unpaid("celcom_airtime", amount); }
    public void executeVnTelco() { unpaid("vn_telco"); }
    public void executeTriAirtime() { unpaid("tri_airtime"); }
    public void executeTriAirtime(String amount) { unpaid("tri_airtime", amount); }

    private void unpaid(String... asked) {
        ArrayList<String> up = new ArrayList<String>(Arrays.asList(asked));
        up.add(mCurrency);
        up.add(mTransactionId);
        mInterface.onReturn("unpaid", up);
    }
}
