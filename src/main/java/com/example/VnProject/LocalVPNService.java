/*
 * Runs a VPN service that captures the device's IPv4 traffic on a TUN interface and splits it
 * between a native engine (VnetClass.Clibrary) and Java UDP/TCP handlers. onCreate registers three
 * local broadcast actions, builds the interface from the DataSave preferences in setupVPN, then
 * startService runs the handlers, the packet-reading VPNRunnable and a Timer task in a thread
 * pool. VPNRunnable sends DNS queries and 198-range traffic to engine calls and queues other UDP
 * or TCP packets for the handlers. Replies from all of them return on networkToDeviceQueue, which
 * a separate writer thread drains to the interface. cleanup tears this down, and a play broadcast
 * can rebuild it with setupVPN followed by startService.
 */
package com.example.VnProject;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.VnProject.bio.BioUdpHandler;
import com.example.VnProject.bio.NioSingleThreadTcpHandler;
import com.example.VnProject.protocol.tcpip.Packet;
import com.example.VnProject.util.ByteBufferPool;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class LocalVPNService extends VpnService {
	private static final String TAG = LocalVPNService.class.getSimpleName();
    private static boolean running = false;
    /**
     * Static, so other components can read or change it through isPausing and setPausing without a
     * service instance; it starts out true.
     */
    private static boolean pausing = true;
    /**
     * setupVPN overwrites this from the vip preference, so the literal is only the value before
     * the first setup.
     */
    private static String VPN_ADDRESS = "198.18.3.2";
    private static final String VPN_ROUTE = "0.0.0.0";
    /**
     * Null means no interface is established; setupVPN builds one only while this is null, and
     * cleanup closes and nulls it so a later setupVPN can rebuild.
     */
    private ParcelFileDescriptor vpnInterface = null;
    /**
     * The three queues link the reader to the handlers and back; each startService creates them
     * again and cleanup sets them to null.
     */
    private BlockingQueue<Packet> deviceToNetworkUDPQueue;
    private BlockingQueue<Packet> deviceToNetworkTCPQueue;
    private BlockingQueue<ByteBuffer> networkToDeviceQueue;
    private ExecutorService executorService;
    /**
     * Holds every task submitted by startService so cleanup can cancel them all; it is cleared
     * afterwards so a restart begins with a fresh list.
     */
    private List<Future<?>> future = new ArrayList<>();
    private PendingIntent pendingIntent;
    private int flags=0;
    public static final String STOPCALL="stopCall";
    public static final String PLAYCALL="playCall";
    public static final String ENDCALL="endcall";
    /**
     * Set by a handled stop broadcast and cleared by the next play broadcast, so repeated stop or
     * play broadcasts neither tear down twice nor start twice.
     */
    private Boolean isStop=false;


    public static boolean isRunning() {
        return running;
    }

    public static boolean isPausing() {
        return pausing;
    }
    public static void setPausing(boolean pausing) {
        LocalVPNService.pausing = pausing;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "LocalVPNServiceonCreate");
        // Registering one receiver three times, once per action, lets onReceive tell the actions
        // apart by getAction, and the single unregisterReceiver in onDestroy removes all three
        // registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceStateReceiver, new IntentFilter(ENDCALL));
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceStateReceiver, new IntentFilter(STOPCALL));
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceStateReceiver, new IntentFilter(PLAYCALL));
        // setupVPN must run first, because startService reads vpnInterface.getFileDescriptor().
        setupVPN();
        startService();
    }

    private void setupVPN() {
        try {
            if (vpnInterface == null) {
                SharedPreferences sp = getSharedPreferences("DataSave", MODE_PRIVATE);
                VPN_ADDRESS=sp.getString("vip", VPN_ROUTE);
                Builder builder = new Builder();
                builder.addAddress(VPN_ADDRESS, 32);
                // The DNS servers come from the primary and secondary preferences with fixed
                // defaults; startService reads the same keys and defaults, so the reader's
                // DNS-server checks match these addresses.
                builder.addDnsServer(sp.getString("primary","64.6.64.6"));
                builder.addDnsServer(sp.getString("secondary","64.6.65.6"));
                // Route the DNS resolver addresses
                builder.addRoute(sp.getString("primary","64.6.64.6"), 32);
                builder.addRoute(sp.getString("secondary","64.6.65.6"), 32);
                // Virtual network range 198.18.0.0/15
                builder.addRoute("198.18.0.0",15);
                // The MTU defaults to 1300 when no mtu preference is saved.
                builder.setMtu(sp.getInt("mtu",1300));
                // VpnService.Builder.establish returns null if the app has not been prepared for
                // VPN use; otherwise it returns the descriptor that the reader and writer share.
                vpnInterface = builder.setSession(getString(R.string.app_name)).setConfigureIntent(pendingIntent).establish();
            }

        } catch (Exception e) {
            // Any failure while building the interface ends the whole process with exit code 0
            // rather than leaving the service running without an interface.
            Log.e(TAG,"error",e);
            System.exit(0);
        }
    }

    private void startService() {
        // Each queue holds at most 1000 items; the reader uses offer, so a full queue drops the
        // packet instead of blocking the read loop.
        deviceToNetworkUDPQueue = new ArrayBlockingQueue<>(1000);
        deviceToNetworkTCPQueue = new ArrayBlockingQueue<>(1000);
        networkToDeviceQueue = new ArrayBlockingQueue<>(1000);
        // Ten threads leave room beyond the four tasks submitted here. WriteVpnThread runs on its
        // own Thread outside this pool, and VPNRunnable interrupts it when it ends.
        executorService = Executors.newFixedThreadPool(10);
        // Both handlers take from their own outbound queue and share networkToDeviceQueue as the
        // reply path back to the interface.
        future.add(executorService.submit(new BioUdpHandler(deviceToNetworkUDPQueue, networkToDeviceQueue, this)));
        future.add(executorService.submit(new NioSingleThreadTcpHandler(deviceToNetworkTCPQueue, networkToDeviceQueue, this)));
        VPNRunnable vpnRunnable = new VPNRunnable(vpnInterface.getFileDescriptor(),
                deviceToNetworkUDPQueue, deviceToNetworkTCPQueue, networkToDeviceQueue);
        SharedPreferences sp = getSharedPreferences("DataSave", MODE_PRIVATE);
        // These setters run before submit, so the pool thread sees DOMAIN and the parsed server
        // octets when run starts.
        vpnRunnable.setDOMAIN(sp.getString("domain",MainActivity.DOMAIN));
        vpnRunnable.setPrimary(sp.getString("primary","64.6.64.6"));
        vpnRunnable.setSecondary(sp.getString("secondary","64.6.65.6"));
        future.add(executorService.submit(vpnRunnable));
        future.add(executorService.submit(new Timer()));
    }

    private static class VPNRunnable implements Runnable {
        private static final String TAG = VPNRunnable.class.getSimpleName();
        /**
         * DNS record type codes compared with q_type: 1 for A, 12 for PTR and 28 for AAAA.
         */
        private static final int A=1;
        private static final int PTR=12;
        private static final int AAAA=28;
        private FileDescriptor vpnFileDescriptor;
        private String DOMAIN ="";
        private BlockingQueue<Packet> deviceToNetworkUDPQueue;
        private BlockingQueue<Packet> deviceToNetworkTCPQueue;
        private BlockingQueue<ByteBuffer> networkToDeviceQueue;
        /**
         * Octets of the DNS server addresses as ints from 0 to 255, filled by setPrimary and
         * setSecondary; each stays 0 until set.
         */
        private int[] primary = new int[4];
        private int[] secondary = new int[4];
        // The engine keeps this callback, so it must stay strongly referenced while the task runs.
        private VnetClass.Clibrary.PnicCapMListener pnicCapMListener;

        public VPNRunnable(FileDescriptor vpnFileDescriptor,
                           BlockingQueue<Packet> deviceToNetworkUDPQueue, BlockingQueue<Packet> deviceToNetworkTCPQueue,
                           BlockingQueue<ByteBuffer> networkToDeviceQueue) {
            this.vpnFileDescriptor = vpnFileDescriptor;
            this.deviceToNetworkUDPQueue = deviceToNetworkUDPQueue;
            this.deviceToNetworkTCPQueue = deviceToNetworkTCPQueue;
            this.networkToDeviceQueue = networkToDeviceQueue;
        }
        public void setDOMAIN(String DOMAIN){
            this.DOMAIN=DOMAIN;
        }
        public void setPrimary(String primary){
            String[] str = primary.split("\\.");
            for(int i=0 ; i<str.length;i++){
                this.primary[i] = Integer.parseInt(str[i]);
            }

        }
        /**
         * Parses the secondary server address the same way setPrimary parses the primary one.
         */
        public void setSecondary(String secondary){
            String[] str = secondary.split("\\.");
            for(int i=0 ; i<str.length;i++){
                this.secondary[i] = Integer.parseInt(str[i]);
            }
        }

        @Override
        public void run() {
            Log.i(TAG, "Started");
            // Two channels on one descriptor let the writer thread write to the interface while
            // this loop blocks on read.
            FileChannel vpnInput = new FileInputStream(vpnFileDescriptor).getChannel();
            FileChannel vpnOutput = new FileOutputStream(vpnFileDescriptor).getChannel();
            // The writer runs on a plain Thread outside the pool, so cancelling the futures does
            // not reach it; run interrupts it once the loop ends.
            Thread t = new Thread(new WriteVpnThread(vpnOutput, networkToDeviceQueue));
            t.start();
            pnicCapMListener=new VnetClass.Clibrary.PnicCapMListener(networkToDeviceQueue);
            // The listener carrying networkToDeviceQueue is handed to the engine before the first
            // packet is read.
            VnetClass.Clibrary.INSTANTCE.AndroidPnicCapMWrapper(pnicCapMListener);
            VnetClass.Clibrary.DREListener DRE = new VnetClass.Clibrary.DREListener();
            while (!Thread.interrupted()) {
                try {
                    ByteBuffer bufferToNetwork = ByteBufferPool.acquire();
                    // Each iteration takes a new pooled buffer, and read fills it with one packet
                    // from the interface.
                    int readBytes = vpnInput.read(bufferToNetwork);
                    // The byte count goes into MainActivity.upByte, a counter shared with the
                    // activity.
                    MainActivity.upByte.addAndGet(readBytes);
                    if (readBytes > 0) {
                        // flip sets the limit to the bytes read and the position to 0, so Packet
                        // parses from the start of the packet.
                        bufferToNetwork.flip();
                        Packet packet = new Packet(bufferToNetwork);
                        // Packets that are not IPv4 are read and then dropped with no further
                        // handling.
                        if (packet.ip4Header.version == 0x04) {
                            // Only packets from the virtual network source are handled
                            if(packet.ip4Header.sourceAddress.toString().indexOf("198") == 1){
                                // Java bytes are signed, so each octet goes through
                                // Byte.toUnsignedInt before comparing. 198 would otherwise read as
                                // -58. The first two octets are checked against primary or
                                // secondary, then all four against either of them.
                                if ((Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[0])==primary[0] && Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[1])==primary[1]) || (Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[0])==secondary[0] && Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[1])==secondary[1])) {
                                    if ((Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[0]) == primary[0] && Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[1]) == primary[1] && Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[2]) == primary[2] && Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[3]) == primary[3])||(Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[0]) == secondary[0] && Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[1]) == secondary[1] && Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[2]) == secondary[2] && Byte.toUnsignedInt(packet.ip4Header.destinationAddress.getAddress()[3]) == secondary[3])) {
                                        if (packet.isDNS()) {
                                            // android dns request
                                            if (packet.dnsPacket.q_domain.indexOf(DOMAIN) > 0) {
                                                if (packet.dnsPacket.q_type == A) {
                                                    // dns-type(a)
                                                    Log.i("vnet", "AndroidEnVnicDNSWrapper");
                                                    VnetClass.Clibrary.ACKListener ackListener = new VnetClass.Clibrary.ACKListener(networkToDeviceQueue, packet);
                                                    VnetClass.Clibrary.INSTANTCE.AndroidEnVnicDNSWrapper(ackListener, bufferToNetwork.array(), packet.dnsPacket.q_domain, packet.dnsPacket.label_length, packet.dnsPacket.q_type, packet.dnsPacket.ID, packet.udpHeader.sourcePort);
                                                    // continue skips the queueing below; the ACKListener
                                                    // passed to the engine holds networkToDeviceQueue
                                                    // and the request packet. Queries for the domain of
                                                    // any other type fall through to the checks after
                                                    // this block.
                                                    continue;
                                                } else if (packet.dnsPacket.q_type == AAAA) {
                                                    Log.i("vnet", "AndroidEnVnicAAAADNSWrapper");
                                                    VnetClass.Clibrary.ACKListener ackListener = new VnetClass.Clibrary.ACKListener(networkToDeviceQueue, packet);
                                                    VnetClass.Clibrary.INSTANTCE.AndroidEnVnicAAAADNSWrapper(ackListener, bufferToNetwork.array(), packet.dnsPacket.q_domain, packet.dnsPacket.label_length, packet.dnsPacket.q_type, packet.dnsPacket.ID, packet.udpHeader.sourcePort);
                                                    continue;
                                                }
                                            } else if (packet.dnsPacket.q_type == PTR && packet.dnsPacket.q_domain.contains("198.in-addr.arpa")) {
                                                Log.i("vnet", "AndroidEnVnicPTRDNSWrapper:" + packet.dnsPacket.q_domain);
                                                VnetClass.Clibrary.ACKListener ackListener = new VnetClass.Clibrary.ACKListener(networkToDeviceQueue, packet);
                                                VnetClass.Clibrary.INSTANTCE.AndroidEnVnicPTRDNSWrapper(ackListener, bufferToNetwork.array(), packet.dnsPacket.q_domain.replace(".in-addr.arpa", ""), packet.dnsPacket.label_length);
                                                continue;
                                            }
                                        }
                                        // Here the destination is one of the DNS servers; if that
                                        // server itself lies in the 198 range the packet goes to
                                        // the engine, otherwise it goes to the Java handlers.
                                        if (packet.ip4Header.destinationAddress.toString().indexOf("198") == 1) {
                                            VnetClass.Clibrary.INSTANTCE.AndroidVnicPacWrapper(bufferToNetwork.array(), packet.ip4Header.destinationAddress.getHostAddress(), readBytes);
                                            continue;
                                        }
                                        // Packets that are neither UDP nor TCP are dropped, and
                                        // offer discards the packet when the target queue is full.
                                        if (packet.isUDP()) {
                                            deviceToNetworkUDPQueue.offer(packet);
                                        } else if (packet.isTCP()) {
                                            deviceToNetworkTCPQueue.offer(packet);
                                        }
                                    }else{
                                        // The destination shares its first two octets with a DNS
                                        // server but is a different host, so the engine takes it.
                                        VnetClass.Clibrary.INSTANTCE.AndroidVnicPacWrapper(bufferToNetwork.array(), packet.ip4Header.destinationAddress.getHostAddress(), readBytes);
                                    }
                                }else{
                                    // Every other packet from a 198 source goes to the engine.
                                    VnetClass.Clibrary.INSTANTCE.AndroidVnicPacWrapper(bufferToNetwork.array(), packet.ip4Header.destinationAddress.getHostAddress(), readBytes);
                                }
                            }
                        }
                    } else {
                        // A read of zero or fewer bytes backs off for 10 ms; an interrupt during
                        // the sleep ends the loop.
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }

                } catch (IOException e) {
                    // An IOException is only logged and the loop continues; the interrupt check at
                    // the top of the loop decides when it stops.
                    Log.w(TAG, e.toString(), e);
                }
            }
            // The channels are closed before the writer is interrupted; the interrupt makes its
            // blocking take throw and the writer returns.
            closeResources(vpnInput, vpnOutput);
            t.interrupt();
        }
        /**
         * Drains networkToDeviceQueue onto the interface until interrupted; because each buffer is
         * flipped here, a producer must leave the buffer's position at the end of the data it
         * wrote.
         */
        static class WriteVpnThread implements Runnable {
            FileChannel vpnOutput;
            private BlockingQueue<ByteBuffer> networkToDeviceQueue;

            WriteVpnThread(FileChannel vpnOutput,BlockingQueue<ByteBuffer> networkToDeviceQueue) {
                this.vpnOutput = vpnOutput;
                this.networkToDeviceQueue = networkToDeviceQueue;
            }
            @Override
            public void run() {
                while (!Thread.interrupted()) {
                    try {
                        // Check if we have any packets from the network
                        ByteBuffer bufferFromNetwork = networkToDeviceQueue.take();
                        bufferFromNetwork.flip();
                        // A single write may send only part of the buffer, so the loop repeats
                        // until nothing remains; only positive counts are added to
                        // MainActivity.downByte.
                        while (bufferFromNetwork.hasRemaining()) {
                            int writeBytes=vpnOutput.write(bufferFromNetwork);
                            if (writeBytes>0) {
                                MainActivity.downByte.addAndGet(writeBytes);
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt while waiting in take ends the thread; any other exception
                        // is logged and the next buffer is taken.
                        return;
                    } catch (Exception e) {
                        Log.i(TAG, "WriteVpnThread fail", e);
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A null intent returns early with START_NOT_STICKY, before any notification is posted
            // or startForeground is called.
            return START_NOT_STICKY;
        }
        this.flags=flags;
        // From Android 8 on, a notification must name a channel that exists, so the channel is
        // created before the notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // make FOREGROUND
            String CHANNELID = "VNET";
            NotificationChannel channel = new NotificationChannel(CHANNELID, "お知らせ", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("VNET起動中");
            NotificationManager notificationManager =  (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);//推播出現要素
            notificationManager.createNotificationChannel(channel);//建立推播
            Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNELID);
            Notification notify = notification.setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setColor(getApplicationContext().getColor(R.color.vnet_color))
                    .setTicker("").setAutoCancel(true)
                    .setContentTitle("VNET")
                    .setContentText("VNET起動中")
                    .build();
            // FLAG_ONGOING_EVENT keeps the notification from being dismissed while the service
            // runs.
            notify.flags |= Notification.FLAG_ONGOING_EVENT;
            // startId serves as the notification id on this path, while the older-version path
            // uses the fixed id 1.
            startForeground(startId, notify);
        }else{
            Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "VNET");
            builder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setColor(getApplicationContext().getColor(R.color.vnet_color))
                    .setContentTitle("VNET") // notificationのタイトル
                    .setContentText("VNET起動中") // notificationのメッセージ詳細
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            Notification notification= builder.build();
            startForeground(1, notification);
        }
        // START_REDELIVER_INTENT asks the system to restart the service with the last delivered
        // intent if the process is killed.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "ServiceOnDestroy");
        // The receiver is unregistered first, so no broadcast can stop or restart the tunnel
        // during teardown.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceStateReceiver);
        // cleanup can run here after a stop or end broadcast has already run it; vpnInterface is
        // null-checked and the future list is then empty.
        cleanup();
        stopForeground(true);
        // The VnProject.Logout broadcast tells local listeners that the service has stopped.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("VnProject.Logout"));
        Log.i(TAG, "LocalVPNServiceStopped");
    }

    private void cleanup() {
        Log.i(TAG, "LocalVPNServicecleanup");
        // cancel(true) interrupts running tasks, which ends VPNRunnable's loop through
        // Thread.interrupted; shutdownNow then interrupts again and drops any tasks still waiting.
        future.forEach(item->item.cancel(true));
        if(null!= executorService){
            executorService.shutdownNow();
        }
        // Only the service's own references are cleared; the handlers and the writer keep the
        // queue objects they were given.
        deviceToNetworkTCPQueue = null;
        deviceToNetworkUDPQueue = null;
        networkToDeviceQueue = null;
        if(null!=vpnInterface){
            closeResources(vpnInterface);
        }
        vpnInterface = null;
        future.clear();
    }

    private final BroadcastReceiver serviceStateReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The end action tears down locally, tells the engine to end through a StopListener,
            // and calls stopSelf, which leads to onDestroy and a second cleanup.
            if(ENDCALL.equals(intent.getAction())){
                Log.i(TAG, "ENDCALL");
                cleanup();
                VnetClass.Clibrary.StopListener stopListener=new VnetClass.Clibrary.StopListener();
                VnetClass.Clibrary.INSTANTCE.AndroidEnEndWrapper(stopListener);
                stopSelf();
            }
            if(STOPCALL.equals(intent.getAction())){
                Log.i(TAG, "STOPCALL:"+isStop);
                // A second stop broadcast while already stopped does nothing.
                if(!isStop){
                    isStop=true;
                    cleanup();
                }
            }
            if(PLAYCALL.equals(intent.getAction())){
                Log.i(TAG, "PLAYCALL:"+isStop);
                // A restart happens only after a stop; setupVPN rebuilds the interface because
                // cleanup nulled vpnInterface, and startService creates new queues and a new pool.
                if(isStop){
                    isStop=false;
                    setupVPN();
                    startService();
                }
            }
        }
    };

    /**
     * Each IOException is ignored so that one failing close does not skip the remaining resources.
     */
    private static void closeResources(Closeable... resources) {
        for (Closeable resource : resources) {
            try {
                resource.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

}
