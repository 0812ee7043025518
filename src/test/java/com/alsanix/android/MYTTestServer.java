package com.alsanix.android;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import nz.co.jsalibrary.android.service.JSAStoppableProcess;
import stubserver.StubServer;

/**
 * The stand-in server shared by the tests, with the app's two base URL settings pointed at it.
 * Only a test may make it accept a coupon, by setting sAcceptedCoupon.
 */
public class MYTTestServer extends StubServer {

    public static volatile String sAcceptedCoupon;

    private static MYTTestServer sServer;

    public static final Handler HANDLER = new Handler(Looper.getMainLooper());
    public static final JSAStoppableProcess NOT_STOPPED = new JSAStoppableProcess() {
        @Override
        public boolean isStopped() {
            return false;
        }
    };

    private MYTTestServer() {
        super(new File("stubs/server/data"));
    }

    public static synchronized MYTTestServer get() throws IOException {
        if (sServer == null) {
            sServer = new MYTTestServer();
            sServer.start(0);
            System.setProperty("myt.server_url", sServer.baseUrl());
            System.setProperty("myt.content_url", sServer.baseUrl());
        }
        return sServer;
    }

    @Override
    protected boolean acceptsCoupon(String code, String tourVersionGroupId) {
        return code.equals(sAcceptedCoupon);
    }
}
