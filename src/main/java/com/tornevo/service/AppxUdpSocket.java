/*
 * Owns one UDP socket bound to a local port. initSocket opens it and starts a receive thread that
 * turns each IPv4 datagram into an AppxUdpPacket and posts it to the given Handler; sendto queues
 * outgoing datagrams, and a single sender thread drains the queue. Both threads run while
 * mIsRunning is true, which stop clears before closing the socket.
 */
package com.tornevo.service;

import android.os.Handler;

import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppxUdpSocket
{
    private DatagramSocket    mSocket = null;
    public int				  mLocalPort;
    private boolean			  mIsRunning = false;
	private boolean			  mIsSocketReceiving			= false;
    private sendThread        mSendThread = null;
    
	private CopyOnWriteArrayList<DatagramPacket>	mSendPackets	= null;
    
	/**
	 * Datagrams longer than this are cut to this length by receive.
	 */
	public static final int MAX_PACKET_LEN	= 1400;
	private static final String TAG = "AppX.UdpSocket";
	
    public AppxUdpSocket(AppxService service, int port)
    {
        mLocalPort = port;
        mSendPackets	= new CopyOnWriteArrayList<DatagramPacket> ();
    }
    
    /**
     * Closing the socket makes a blocked receive throw, so the receive thread's catch also calls
     * appxStopSelf before it sees mIsRunning false and exits.
     */
    public void stop()
    {
        if (null == mSocket)
        	return;
    	
    	mIsRunning = false;

    	if (null != mSocket)
    		mSocket.close();
    	
    	mSocket = null;
    }
    
    /**
     * Returns 1 after opening the socket and starting the receiver, or 0 if a socket already
     * exists or binding the port fails.
     */
    public int initSocket(Handler handler)
    {
    	if (null == mSocket)
    	{
    		try
    		{
				mSocket = new DatagramSocket(mLocalPort);
				if (null == mSocket)
					return 0;
				
				mIsRunning = true;

				recvThread mRecvThread = new recvThread(handler);
				mRecvThread.start();
				
				return 1;
			}
    		catch (SocketException e)
    		{
				e.printStackTrace();
			}
    	}
    	
    	return 0;
    }
    
    public void sendto(byte[] buf, InetAddress addr, int port)
    {
        if (null == buf || buf.length <= 0)
            return;

        if (null == addr)
            return;
        
		DatagramPacket sendPacket = new DatagramPacket(buf, buf.length, addr, port);
		
		synchronized (mSendPackets)
		{
			mSendPackets.add(sendPacket);

			// A sender thread is started only when none exists. The thread exits and clears itself
			// once the queue is empty, under the same lock, so the next sendto starts a new one.
			if (null == mSendThread)
			{
				mSendThread = new sendThread();
				mSendThread.start();
			}
		}
    }
    
    class sendThread extends Thread
    {
    	public void run()
    	{
    		// Before initSocket or after stop the loop is skipped, so queued packets stay queued
    		// until a sendto after the next successful initSocket starts a thread.
    		while (mIsRunning)
    		{
    			DatagramPacket packet = null;
    			
				synchronized (mSendPackets)
				{
					if (0 >= mSendPackets.size())
					{
						mSendThread = null;
						return;
					}
				}
				
				try
				{
					// Only this thread removes items, so the item seen under the lock is still
					// there.
					packet = mSendPackets.remove(0);
		    	}
				catch (Exception e)
		    	{
					AppxLogUtil.out(TAG, e.getMessage());
					e.printStackTrace();
		    	}
		    	
			    try
			    {
			    	// A packet taken while the socket is null is dropped, not requeued.
			    	if(null != packet && null != mSocket)
			    		mSocket.send(packet);
			        
			    }
			    catch(Exception e)
			    {
			    	e.printStackTrace();
			    }
    		}
    		
    		mSendThread = null;
    	}
    }

    // 支持多客户端连接，收发数据
    class recvThread extends Thread
    {
        Handler  mHandler = null;
        /**
         * One buffer serves every receive, and AppxUdpPacket keeps a reference to it rather than a
         * copy, so the handler must read the bytes before the next datagram arrives.
         */
        byte buf[] = new byte[MAX_PACKET_LEN];

        public recvThread(Handler handler)
        {
            mHandler = handler;
        }

        public void run()
        {
        	mIsSocketReceiving = true;

            while (mIsRunning)
            {
                try
                {
                	DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                    if(null != mSocket)
                    {
            	        mSocket.receive(pkt);
                        // The engine's packets carry IPv4 addresses only, so an IPv6 sender is skipped.
                        if (mHandler != null && pkt.getAddress() instanceof Inet4Address)
                        {
                            String	srcIP = null;
                        	String 	dstIP = null;
                        	int srcPort = pkt.getPort();
                        	// The source is the remote sender, and the destination is recorded as
                        	// loopback and the local port.
                        	int dstPort = mLocalPort;
                        	srcIP = pkt.getAddress().getHostAddress();
                        	dstIP = "127.0.0.1";
                            
                            AppxUdpPacket packet = new AppxUdpPacket(srcIP, srcPort, dstIP, dstPort, buf, pkt.getLength());
                            // Posted with what, arg1 and arg2 all 0 and the packet as obj.
                            mHandler.obtainMessage( 0, 0, 0, packet).sendToTarget();
                        }
                    }
                    else
                    {
                    	break;
                    }
                }
                catch (Exception e)
                {
                	AlwayshomeApplication.getInstance().getService().appxStopSelf();
                }
                
            	if (false == mIsRunning)
            	{
            		break;
            	}
            }
            
        	mIsSocketReceiving = false;
        }
    }    
}
