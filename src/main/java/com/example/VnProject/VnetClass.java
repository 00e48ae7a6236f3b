/*
 * Connects a native library, loaded through JNA, with the Android side: Clibrary declares its
 * functions, and the listener classes take its callbacks. Callbacks become local broadcasts
 * (messages, socket stop, tunnel start, remote IP), a start of LocalVPNService, or packet buffers
 * offered to a queue. Listeners build fresh VnetClass objects, so every instance relies on the one
 * static context, which setContext must set before any callback arrives.
 */
package com.example.VnProject;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.VnProject.protocol.tcpip.Packet;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

public class VnetClass{

    /**
     * Capacity of every buffer the packet callbacks allocate; the copied bytes must fit in it, or
     * put throws BufferOverflowException.
     */
    public static final int BUFFER_SIZE = 16384;

    private static final String TAG = "vnet";

    /**
     * Static so that new VnetClass objects made inside callbacks still reach the Context set
     * through any earlier instance.
     */
    static Context context;

    public void setContext(Context cnt) {
        context = cnt;
    }
    public static Intent vpnIntent = null;
    public Intent adch = null;
    public Intent timer_intent = null;

    public void ShowDREToast(String mes) {

        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("VnProject.DRE")
                        .putExtra("mes", mes));
    }

    public void StopSocket() {

        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("VnProject.SocketStop"));


    }

    /**
     * Stores vip and dns under "vip" and "dns" in DataSave before the service starts, then starts
     * LocalVPNService with CODE 1 as a foreground service from Android O onward, and finally
     * broadcasts TunStart with vip.
     */
    public void StartTun(String vip,String dns){

        SharedPreferences data = context.getSharedPreferences("DataSave",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = data.edit();//保存用
        editor.putString("vip", vip);
        editor.putString("dns", dns);
        editor.apply();

        vpnIntent = new Intent(context, LocalVPNService.class);

        vpnIntent.putExtra("CODE", 1);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(vpnIntent);
        } else {
            context.startService(vpnIntent);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("VnProject.TunStart")
                        .putExtra("vip", vip));

    }

    public void StopTun(){
        Log.d(TAG, "StopTun");

        // The stop uses the plain "endcall" action, not a VnProject one, so receivers must listen
        // for that exact name.
        Intent stopTunItent = new Intent("endcall");
        LocalBroadcastManager.getInstance(context).sendBroadcast(stopTunItent);

    }

    public interface Clibrary extends Library {
        // VnProjectForAndroidという名前でJavaからCのライブラリを使えるように設定。
        VnetClass.Clibrary INSTANTCE = Native.loadLibrary("VnProjectForAndroid", VnetClass.Clibrary.class);
        /**
         * Interface fields are implicitly static and final, so StopListener and RReqListener share
         * this one instance.
         */
        VnetClass vnetClass = new VnetClass();
        interface DRECallbacks extends Callback {
            void ShowDRE(String mes);
        }


        class DREListener implements VnetClass.Clibrary.DRECallbacks {

            @Override
            public void ShowDRE(String mes) {
                VnetClass vnetClass = new VnetClass();
                vnetClass.ShowDREToast(mes);
            }
        }

        interface StopCallbacks extends Callback {
            void invoke();
        }


        class StopListener implements VnetClass.Clibrary.StopCallbacks {
            @Override
            public void invoke() {
                vnetClass.StopSocket();
            }
        }

        interface RReqCallbacks extends Callback {
            void invoke(String vip,String dns);
        }

        class RReqListener implements VnetClass.Clibrary.RReqCallbacks {

            @Override
            public void invoke(String vip,String dns) {
                Log.d(TAG, "vip: " + vip);
                Log.d(TAG, "dns: " + dns);

                // A route request from the native side starts the tunnel with the virtual IP and
                // DNS it assigns.
                vnetClass.StartTun(vip,dns);
            }
        }

        interface ACKCallbacks extends Callback {
            void dns_response(Pointer p, int nread, String answer);
        }

        class ACKListener implements VnetClass.Clibrary.ACKCallbacks {

            private final BlockingQueue<ByteBuffer> networkToDeviceQueue;

            public ACKListener(BlockingQueue<ByteBuffer> networkToDeviceQueue, Packet referencePacket) {
                this.networkToDeviceQueue = networkToDeviceQueue;
            }
            @Override
            public void dns_response(Pointer p, int nread, String answer) {
                Log.d(TAG, "dns_response");
                byte[] dst;
                if (p.getByte(0) == 0) { // a leading 0 byte means the data is read from offset 4
                    dst = p.getByteArray(4, nread + 4);
                } else {
                    dst = p.getByteArray(0, nread);
                }
                // After flip the limit is the number of bytes copied and the position is 0;
                // position(nread) then moves it to nread. With a first byte that is not 0 and
                // nread 60, limit and position are both 60, so remaining() is 0 when the buffer is
                // queued.
                ByteBuffer bufferToNetwork = ByteBuffer.allocate(BUFFER_SIZE);
                bufferToNetwork.put(dst);
                bufferToNetwork.flip();
                bufferToNetwork.position(nread);
                networkToDeviceQueue.offer(bufferToNetwork);

            }
        }

        interface PnicCapMCallbacks extends Callback {
            void vnic_w(Pointer p, int nread);
        }

        interface RipCallbacks extends Callback {
            void ShowRip(String rip);
        }

        class RipListener implements VnetClass.Clibrary.RipCallbacks {


            @Override
            public void ShowRip(String rip) {

                Log.d(TAG, "RipCallbacks:" + rip);

                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("VnProject.Rip")
                                .putExtra("rip", rip));
            }
        }


        class PnicCapMListener implements VnetClass.Clibrary.PnicCapMCallbacks {

            private final BlockingQueue<ByteBuffer> networkToDeviceQueue;
            private final int HEADER_SIZE = 28;


            public PnicCapMListener(BlockingQueue<ByteBuffer> networkToDeviceQueue) {
                this.networkToDeviceQueue = networkToDeviceQueue;
            }
            @Override
            public void vnic_w(com.sun.jna.Pointer p, int nread) {
                byte[] dst;
                // The same copy as dns_response, for frames the native virtual NIC writes.
                if (p.getByte(0)==0) { // a leading 0 byte means the data is read from offset 4
                    dst = p.getByteArray(4, nread + 4);
                } else {
                    dst = p.getByteArray(0, nread);
                }
                ByteBuffer bufferToNetwork = ByteBuffer.allocate(BUFFER_SIZE);
                bufferToNetwork.put(dst);
                bufferToNetwork.flip();
                bufferToNetwork.position(nread);
                networkToDeviceQueue.offer(bufferToNetwork);

            }
        }

        /**
         * Each method below is bound by name to the native function it matches, with JNA mapping
         * the argument and return types.
         */
        void AndroidPnicCapMWrapper(PnicCapMCallbacks func);
        void AndroidVnicPacWrapper(byte[] b, String dst, int nread);
        /**
         * JNA does not keep callback objects alive, so the three listeners passed here must stay
         * referenced on the Java side as long as native code may call them.
         */
        int AndroidPonWrapper(String url,String fqdn, String pass,String newpass, String zone, int mtu,RReqCallbacks func1,StopCallbacks func2,RipCallbacks fuc3);
        void AndroidEnEndWrapper(StopCallbacks func);
        void AndroidEnTimerWrapper();
        void AndroidEnVnicAAAADNSWrapper(ACKCallbacks func,byte[] dn,String vip,int dnl,int id,int ipv6,int mtu);
        int AndroidEnVnicDNSWrapper(ACKCallbacks func,byte[] data_pnic ,String vip,int dnl,int id,int ipv6,int mtu);
        void AndroidEnVnicPTRDNSWrapper(ACKCallbacks func,byte[] dn,String vip,int dnl);
        void AndroidRRReqSendWrapper();
        /**
         * Returns a raw native pointer; the caller has to read it, for example with getString(0).
         */
        Pointer AndroidGetVersion();
    }
}
