/*
 * Wraps a connected socket in buffered data streams for exchanging strings. Service codes and
 * SkyDataMaps each travel as one writeUTF string, maps in their trans-string form. Every send
 * flushes at once so the peer receives it without waiting for the buffer to fill. Reads block
 * until a whole string arrives.
 */
package com.sky.and.net;

import com.sky.and.data.SkyDataMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class TcpComm {
	
	Socket socket=null;
	DataInputStream DIS=null;
	DataOutputStream DOS=null;
	
	public TcpComm(Socket sock) throws IOException {
		socket=sock;
		DIS= new DataInputStream(new BufferedInputStream(sock.getInputStream()));
		DOS=new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
	}
	
	/**
	 * readUTF throws EOFException if the peer closes before a full string arrives.
	 */
	public String getServiceCode() throws IOException { return DIS.readUTF(); }
	public String getConnectIp() { if(socket==null) return null; else return socket.getInetAddress().toString(); }
	
	public void sendServiceCode(String service) throws IOException {
		DOS.writeUTF(service);
		DOS.flush();
	}
	public boolean isConnected() {
		if(socket==null) return false; else {
			if(socket.isClosed()==true) return false;
			return socket.isConnected();
		}
	}
	public SkyDataMap getDataMap() throws IOException {
		String token=DIS.readUTF();
		SkyDataMap recv=new SkyDataMap();
		recv.parseFromTransSt(token);
		return recv;
	}
	
	public void sendDataMap(SkyDataMap map) throws IOException {
		String token=map.toTransString();
		// writeUTF throws UTFDataFormatException when the encoded string exceeds 65535 bytes, so
		// larger maps cannot be sent.
		DOS.writeUTF(token);
		DOS.flush();
	}
	
	public DataOutputStream getOutputStream() { return DOS; }
	public DataInputStream getInputStream() { return DIS; }
	
	/**
	 * A second call does nothing, since socket is null after the first.
	 */
	public void close() {
		if(socket!=null) {
			try { if(DOS!=null) DOS.close(); } catch(Exception e) {}
			try { if(DIS!=null) DIS.close(); } catch(Exception e) {}
			try { if(socket!=null) socket.close(); } catch(Exception e) {}
			DOS=null;
			DIS=null;
			socket=null;
		}
	}
}
