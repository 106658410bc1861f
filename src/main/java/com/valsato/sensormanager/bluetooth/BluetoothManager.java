package com.valsato.sensormanager.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothManager
{
	public static final String MY_UUID = "01234567-0123-0123-0123-0123456789AC";
	
	/**
	 * Bluetooth service
	 */
    public BluetoothAdapter btAdapter;
    
    /**
     * Sensor socket to read info
     */
    private BluetoothSocket mmSocket;
    
    /**
     * Reader input to read from sensor
     */
    private InputStream mmInStream;
	
	private static BluetoothManager INSTANCE = null;
	
	private BluetoothDevice device;
	
	private BluetoothManager()
	{
		btAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	private synchronized static void createInstance() 
	{
	    if (INSTANCE == null) 
	    { 
	        INSTANCE = new BluetoothManager();
	    }
	}
	
	public static BluetoothManager getInstance() 
	{
	    createInstance();
	    return INSTANCE;
	}
	
	public boolean isEnabled()
	{
		return btAdapter.isEnabled();
	}
	
	/**
	 * Takes the UUID and the MAC address we want to connect with and
	 * creates an insecure RFCOMM socket for them (mmSocket).
	 * The device is looked up again whenever the address differs from the last one.
	 * The socket still has to be connected with openConnection().
	 * @param uuid
	 * @param address
	 * @return True if successful
	 */
    public boolean createConnection(UUID uuid, String address)
    {
    	boolean success = false;
    	
    	if (device == null || !device.getAddress().equals(address))
    		device = btAdapter.getRemoteDevice(address);
    	
            try
            {
            	mmSocket = device.createInsecureRfcommSocketToServiceRecord(uuid);
            	success = true; // Socket is successfully created
            }
            catch (IOException e1) { }
            
        return success;
    }
    
    /**
     * 
     * @return 1: Socket connected and input stream opened 
     *        -1: Connection failed; socket closed after a failed retry
     *        -2: Connection failed and the socket could not be closed
     *        -3: Input stream could not be opened
     */
    public int openConnection()
    {
    	int Status;
    	
    	// An ongoing discovery scan slows down connect(), so it is cancelled first.
    	stopDiscovery();
        try {
            // A socket that is already connected is not connected again.
            if (!mmSocket.isConnected())
                mmSocket.connect();   //this is blocking function
            // Preset to -3 so a failure of getInputStream below returns -3; only a successful call
            // changes it to 1.
            Status = -3;
        } catch (IOException closeException) {
            // Tries channel 4 first; retry falls back to channel 1 itself. It replaces mmSocket,
            // so the check below acts on the socket retry made: it is closed only if that failed too.
            retry(4);
            Status = -2;
            try {
                if (!mmSocket.isConnected()) {
                    mmSocket.close();
                    return -1;
                }
                Status = -3;
            } catch (IOException e) {
                return Status;
            }
        }
    	
    	try {
			mmInStream = mmSocket.getInputStream();
			Status = 1; // Success
		} catch (IOException e1) { }
    	
    	return Status;
    }
	
    
    /**
     * Start reading messages
     * @return A sequence of chars sent by the extern device
     */
    public String read()
    {	
    	boolean connected = true;
    	byte[] buffer = new byte[32];  // buffer store for the stream
    	String result = null;
    	
    	// Keep listening to the InputStream until an exception occurs
        while (connected) 
        {
            try {
                int bytes = mmInStream.read(buffer); // Read from the InputStream
                result = (result == null ? "" : result) + new String(buffer, 0, bytes);
            } catch (IOException e) {
            			connected = false;
            			this.cleanConnection();
            	}
        }
        
        return result;
    }
    
    /**
     * Start reading DEVICE TYPE message from the extern device
     * @return The DEVICE TYPE for the current device
     */
    public String readDeviceType()
    {	
    	byte[] buffer = new byte[1024];  // buffer store for the stream
    	String result = null;
    	
    	// Keep listening to the InputStream until an exception occurs
        while (true) 
        {
            try {
                int bytes = mmInStream.read(buffer); // Read from the InputStream
                result = (result == null ? "" : result) + new String(buffer, 0, bytes);
            } catch (IOException e) { 
            			this.cleanConnection();
            			this.reset();
            			return result;
            		}
        }
    }
    
    public void stopDiscovery()
    {
    	if (btAdapter.isDiscovering())
    		btAdapter.cancelDiscovery();
    }

    public void reset () 
    {
    	// Runs on its own thread, so reset returns at once and the adapter comes back on about 1.2
    	// s later.
    	new Thread(new Runnable() {
						@Override
						public void run() {
							btAdapter.disable();
							 try {
								Thread.currentThread().sleep(1200);
							} catch (InterruptedException e) {	}
							btAdapter.enable();
						}
					}).start();
		
        
    }
    
    public boolean cleanConnection()
    {
    	boolean success = false;
    	// Any exception, including an interrupt during the sleep, skips the remaining steps and
    	// returns false with the fields left set.
    	try {
			mmInStream.close();
			Thread.currentThread().sleep(1000);
			mmSocket.close();          
			mmSocket = null;
			mmInStream = null; 
			success = true;
	    		
	    	} catch (Exception e) { }
    	
    		return success;
    }
    
    /**
     * Reconnects through the hidden createInsecureRfcommSocket(int) method,
     * falling back to port 1 if the given port fails.
     */
    private void retry(int port)
    {
    	try {
    			Class<?> clazz = mmSocket.getRemoteDevice().getClass();
                Class<?>[] paramTypes = new Class<?>[] {int.class}; 
                Method m = clazz.getMethod("createInsecureRfcommSocket", paramTypes);
                Object[] params = new Object[]{port};
                // From here mmSocket refers to the socket made for the given port; the failed one is closed.
                BluetoothSocket fallido = mmSocket;
                mmSocket = (BluetoothSocket) m.invoke(fallido.getRemoteDevice(), params);
                fallido.close();
                Thread.sleep(500);
            mmSocket.connect();
            
            
        } catch (Exception e2) { 
        							// Falls back only from a port other than 1, so there are at
        							// most two attempts: the given port, then 1.
        							if (port != 1)
        								retry(1);
        							}
    }
    
	public void enable() {
		btAdapter.enable();
	}
	
	public void disable() {
		btAdapter.disable();		
	}

	public boolean isDiscovering() {
		return btAdapter.isDiscovering();		
	}

	public void cancelDiscovery() {
		btAdapter.cancelDiscovery();		
	}

	public void startDiscovery() {
		btAdapter.startDiscovery();		
	}
	
	public void dispose() {
		// The next getInstance builds a new manager; references already handed out keep the old
		// one.
		INSTANCE = null;		
	}

}
