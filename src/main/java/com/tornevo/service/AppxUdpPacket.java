/*
 * Carries one received UDP datagram with its endpoints, storing IPv4 addresses as ints with the
 * first octet in the highest byte.
 */
package com.tornevo.service;

/*
 * UDP专用类
 */
public class AppxUdpPacket
{
	int	srcIp;
	int	srcPort;
	int	dstIp;
	int	dstPort;
	int length;
	byte[] packet;
	
	public AppxUdpPacket(String srcIp, int srcPort, String dstIp, int dstPort, byte[] raw, int length)
	{
		this.srcIp = AppxUdpPacket.stringToInt(srcIp);
		this.srcPort = srcPort;
		this.dstIp = AppxUdpPacket.stringToInt(dstIp);
		this.dstPort = dstPort;
		this.length = length;
		this.packet = raw;
	}
	
	public static int stringToInt(String ip)
	{
		int addr = 0;
		int[] temp = {0, 0, 0, 0};
		
		try
		{
			String[] strs = ip.split("\\.");
			temp[0] = Integer.parseInt(strs[0]) & 0xFF;
			temp[1] = Integer.parseInt(strs[1]) & 0xFF;
			temp[2] = Integer.parseInt(strs[2]) & 0xFF;
			temp[3] = Integer.parseInt(strs[3]) & 0xFF;
			addr = (temp[0] << 24) | (temp[1] << 16) | (temp[2] << 8) | temp[3]; 
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException(ip + " is invalid IP");
		}
		
	    return addr;  
	}

	public static String intToString(int addr)
	{
		int b1 = (addr >> 24) & 0xff;
		int b2 = (addr >> 16) & 0xff;
		int b3 = (addr >> 8) & 0xff;
		int b4 = addr & 0xff;
		
		return b1 + "." + b2 + "." + b3 + "." + b4;
	}
}
