/*
 * Publishes a DNS-SD service of type _lormelor._tcp, named after the app, that points at the port
 * port() picks. port() is static and shared by the whole process, so the server and the
 * announcement agree on one number. start registers once and keeps the listener, and stop
 * unregisters and clears it so that a later start registers again. Registration results are only
 * logged.
 */
package network;

import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.IOException;
import java.net.ServerSocket;

import logging.DebugLog;
import ua.lormelor.androidtv.old.R;

/**
 * Announces this TV on the local network (DNS-SD through NsdManager), so that the phone app finds
 * the token server BonjourFragment runs on port().
 */
public class BonjourService {

    private static final String SERVICE_TYPE = "_lormelor._tcp.";
    /**
     * 0 means no port has been chosen yet; a bound socket never reports port 0.
     */
    private static int port;

    private final NsdManager nsdManager;
    private final String serviceName;
    private NsdManager.RegistrationListener registration;

    public BonjourService(Activity activity) {
        nsdManager = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        serviceName = activity.getString(R.string.app_name);
    }

    /**
     * A free port, chosen on the first call and kept for the process.
     */
    public static synchronized int port() {
        if (port == 0) {
            // Binding to port 0 lets the system pick a free port; the socket is closed at once and
            // only its number is kept.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            } catch (IOException e) {
                // A failure to bind reaches start and other callers as an unchecked exception.
                throw new IllegalStateException(e);
            }
        }
        return port;
    }

    public void start() {
        // A second start while registered does nothing. A failed registration also keeps the
        // listener, so start registers again only after stop.
        if (registration != null) {
            return;
        }
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(serviceName);
        info.setServiceType(SERVICE_TYPE);
        info.setPort(port());
        registration = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                DebugLog.log("Bonjour registered %s", serviceInfo.getServiceName());
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                DebugLog.log("Bonjour registration failed %s", errorCode);
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                DebugLog.log("Bonjour unregistered");
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                DebugLog.log("Bonjour unregistration failed %s", errorCode);
            }
        };
        nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration);
    }

    public void stop() {
        if (registration != null) {
            nsdManager.unregisterService(registration);
            registration = null;
        }
    }
}
