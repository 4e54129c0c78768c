package com.garlevel.wrapper;

import com.garlevel.omni.jts.client.NGODBClientProp;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
*
* EJB Client
*/
public final class NGEjbClient
{

   /**
    * EJB unique instance.
    */
    private static NGEjbClient ejbClient = null;

   /**
    * Defines admin socket object.
    */
    private ServerSocket adminSocket;

   /**
    * Defines server socket object.
    */
    private ServerSocket serverSocket;

   /**
    * Wrapper and admin connection port numbers.
    */
    private short srvrPort, adminPort;

    private JTSServerSocket jtsSrvrSocket;

    private JTSAdminSocket jtsAdminSocket;

    private int socketTimeout;

    private ThreadGroup ngjtsThreadGroup;

    private NGTimeOut timeout;

    /**
     * Admin Socket Accept Status.
     */
    public static boolean AdminThreadStarted = false;

    /**
     * Admin Socket Busy Status.
     */
    public static boolean AdminThreadBusy = false;

    /**
     * Admin Socket Object.
     */
    private static Socket AdminSocketRun;

    /**
     * Admin Thread Object.
     */
    private static Thread AdminSocketThread;

    /** Maintains the information of the client IP connected to the wrapper
when connection limit is being implemented.**/
    private static Hashtable ClientSocketInfo = null;

    /** Guards the counts in ClientSocketInfo; not the class lock, which the admin takeover holds while it waits. */
    private static final Object ClientCountLock = new Object();

    private NGODBClientProp clientProp=null;
    
    private static String currentDate = null;
    
    /**
     * No of allowed connections for each client
     */
    int 
     AllowedNoOfConn ;

    /**
     * main only builds the singleton. The constructor binds the ports and starts the threads, so
     * getReference returns null until construction completes or when it throws.
     */
    public static void main(String args[]) throws IOException
    {
        ejbClient = new NGEjbClient();
    }

    /**
     * The admin listener starts first, and only when AdminStart equals "Y" in any case. The
     * wrapper listener starts next, then the timeout thread. A bind failure is logged and
     * rethrown, and an admin socket already bound is closed so that its listener ends.
     */
    private NGEjbClient() throws IOException
    {
        String adminStart = NGOWrapperProp.getReference().getAdminStart();
        socketTimeout = NGOWrapperProp.getReference().getSocketTimeOut();
        AllowedNoOfConn = NGOWrapperProp.getReference().getClientMaxConnAllowed();
        // Client threads and the timeout thread join this group so that stopServer can interrupt,
        // stop and destroy them together.
        ngjtsThreadGroup = new ThreadGroup("EjbThreadGroupClient");
        


        if(adminStart.equalsIgnoreCase("Y"))
        {
            adminPort = NGOWrapperProp.getReference().getAdminPort();
            try
            {
                adminSocket = new ServerSocket(adminPort);
            }catch(IOException e)
            {
                DatabaseTransactionServer.clientExceptionLog.debug("",e);
                throw e;
            }
            jtsAdminSocket = new JTSAdminSocket(this);
            jtsAdminSocket.start();
        }

        srvrPort = NGOWrapperProp.getReference().getWrapperPort();
        try
        {
            serverSocket = new ServerSocket(srvrPort);
			
        }catch(IOException e)
        {
           DatabaseTransactionServer.clientExceptionLog.debug("",e);
           if(adminSocket != null)
               adminSocket.close();
           throw e;
        }

	jtsSrvrSocket = new JTSServerSocket(this);
	jtsSrvrSocket.start();

        // A failure here is only logged, and the server keeps accepting clients with no connection
        // refresh running.
        try
        {
             timeout = new NGTimeOut(ngjtsThreadGroup);
             timeout.start();
        }
        catch (Exception e) 
        {
            DatabaseTransactionServer.clientExceptionLog.debug("",e);
            System.out.println("Error in Timeout thread"+e.getMessage());
        }

    }

   /**
    * Method to get the reference of EJB unique instance.
    * @return Object of NGEjb Class.
    */
    public static NGEjbClient getReference()
    {
        return ejbClient;
    }

   /**
    * Method to open server for accepting client connection.
    */
    public void startServer() throws JTSException
    {
	// jtsSrvrSocket serves as the running flag. stopServer sets it to null, so a restart is
	// possible only after a stop.
	if(jtsSrvrSocket == null)
	{
	    try
	    {
		serverSocket = new ServerSocket(srvrPort);
	    }catch(IOException e)
	    {
		throw new JTSException(-1001,"Error in opening server.");
	    }
 	    // A new group is needed because stopServer destroys the old one.
 	    ngjtsThreadGroup = new ThreadGroup("EjbThreadGroupClient");
	    jtsSrvrSocket = new JTSServerSocket(this);
	    jtsSrvrSocket.start();
            try
            {
            	timeout = new NGTimeOut(ngjtsThreadGroup);
                timeout.start();
                
            }catch(Exception e)
            {
                DatabaseTransactionServer.clientExceptionLog.debug("Error in Timeout thread"+e.getMessage(),e);
                System.out.println("Error in Timeout thread"+e.getMessage());
            }
	}
	else
	{
	    throw new JTSException(-1016,"Server already running.");

	}
    }

   /**
    * Method to close connection.
    */
    public void stopServer() throws JTSException
    {
        // The group is set to null only when destroy succeeds. If live threads make destroy throw,
        // the group stays and a later stop runs these steps again.
        if(ngjtsThreadGroup!=null)
	{
	    int noOfClients = ngjtsThreadGroup.activeCount();
	    ngjtsThreadGroup.interrupt();
	    if(noOfClients > 0)
	    {
		// activeCount is only an estimate, so the loop uses the count enumerate returns, which
		// never exceeds the array size.
		Thread threadList[] = new Thread[noOfClients];
		int noOfThreads = ngjtsThreadGroup.enumerate(threadList);
		for(int i = noOfThreads;--i>=0;)
		{
		    threadList[i].stop();
		}
		threadList = null;
	    }

	    try
	    {
		ngjtsThreadGroup.destroy();
                ngjtsThreadGroup = null;
	    }catch(IllegalThreadStateException e)
	    {
                DatabaseTransactionServer.clientExceptionLog.debug("",e);
	    }
	    
	    // The accept thread is not in the group, so it is ended separately. Closing the server
	    // socket afterwards frees the port for startServer to bind again.
	    if(jtsSrvrSocket != null)
	    {
		jtsSrvrSocket.interrupt();
                jtsSrvrSocket.stop();
                jtsSrvrSocket = null;
	    }
	    
	    if(serverSocket != null)
	    {
		try
		{
		    serverSocket.close();
                    serverSocket = null;
		}catch(IOException e)
		{
                    DatabaseTransactionServer.clientExceptionLog.debug("",e);
		}
	    }
	    
	    System.gc();
	}
	else
	{
            throw new JTSException(-1007,"Transaction server is not running.");
	}
    }

   /**
    *Thread accepting client connections on the wrapper port.
    */
    static class JTSServerSocket extends Thread
    {
        private final NGEjbClient owner;

        JTSServerSocket(NGEjbClient parent)
	{
            owner = parent;
        }

        public void run()
        {
	    try
	    {
		Socket mySocket = null;
                NGClientThread ngClientThread = null;
                String IpWithPort=null;
                String ipAddress=null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		String formattedDate;
                //instantiating the ClientSocketInfo to insert IP for every new request.
		ClientSocketInfo = new Hashtable();
		while(!(Thread.currentThread().isInterrupted()))
		{    
                    try
                    {
                        //waiting for a client and checking if the connection is permissible;
                        mySocket = owner.serverSocket.accept();
                        ipAddress= mySocket.getInetAddress().getHostAddress();
                        // Counting is keyed on the IP alone, so every connection from one host
                        // shares the limit whatever its port. IpWithPort only labels the client
                        // thread.
                        IpWithPort = ipAddress.trim()+":"+mySocket.getPort();
			ConnLogFile("Connection Requested By Client :: "+ipAddress+" ::");
			// A refused connection is closed without being counted, so decrement must not be
			// called for it.
			boolean b = NGEjbClient.acceptAndInc(ipAddress);
                        if(!b)
			{
                            ConnLogFile("The number of connections for client :: "+ipAddress+" :: has exceeded the specified limit of ::"+owner.AllowedNoOfConn);
	                    mySocket.close();
                            mySocket = null;
                            continue; 

			}						
                        
                        //timeout is configured in minutes, 15 minutes when not set
                        if(owner.socketTimeout == 0)
                            owner.socketTimeout = 15;

                        // The value is in minutes, so 15 becomes 900,000 ms of read timeout.
                        mySocket.setSoTimeout(owner.socketTimeout * 60 * 1000);
                        ngClientThread = new NGClientThread(owner.ngjtsThreadGroup, mySocket,IpWithPort);
                        ngClientThread.start();
                    }
                    catch(SocketException e)
                    {
			formattedDate = sdf.format(new Date());
			System.out.println("(Inner)Socket Exception Occured at  " + formattedDate +" With Exception " + e.getMessage());
			DatabaseTransactionServer.clientExceptionLog.debug("",e);
                        if(mySocket != null)
                        {
                            mySocket.close();
                            mySocket = null;
                        }
                    }
                    catch(IOException e)
                    {
			formattedDate = sdf.format(new Date());
			System.out.println("(Inner)IOException Occured at  " + formattedDate +" With Exception " + e.getMessage());
			DatabaseTransactionServer.clientExceptionLog.debug("",e);
                        if(mySocket != null)
                        {
                            mySocket.close();
                            mySocket = null;
                        }
                    }
		    catch(Exception e)
                    {
			formattedDate = sdf.format(new Date());
			System.out.println("(Inner)General Exception Occured at  " + formattedDate +" With Exception " + e.getMessage());
			DatabaseTransactionServer.clientExceptionLog.debug("",e);
                        if(mySocket != null)
                        {
                            mySocket.close();
                            mySocket = null;
                        }
                    }
		}
		// This is reached only once the interrupt flag is seen.
		owner.serverSocket.close();
		if(mySocket != null)
		{
	    	    mySocket.close();
		}
            }
            catch(SocketException e)
            {
            	DatabaseTransactionServer.clientExceptionLog.debug("",e);
            }
            catch(IOException e)
            {
            	DatabaseTransactionServer.clientExceptionLog.debug("",e);
            }
	    catch(Exception e)
            {
		DatabaseTransactionServer.clientExceptionLog.debug("",e);
            }
        }
    }

   /**
    *Thread accepting connections on the admin port.
    */
    static class JTSAdminSocket extends Thread
    {
	private final NGEjbClient owner;

        JTSAdminSocket(NGEjbClient parent)
	{
            owner = parent;
        }

	/**
	 * Any exception ends this thread silently, and after that the admin port stops taking
	 * connections.
	 */
	public void run()
	{
		try
		{
			Socket mySocket = null;
			NGAdminManager ngAdminManager = null;
			while(!(Thread.currentThread().isInterrupted()))
			{
				mySocket = owner.adminSocket.accept();
				// The admin timeout is fixed at 30 minutes (1,800,000 ms) and does not follow
				// SocketTimeOut.
				mySocket.setSoTimeout(30 * 60 * 1000);  //set 30 minutes timeout to socket
                                ngAdminManager = new NGAdminManager(mySocket);
				ngAdminManager.start();
			}
			owner.adminSocket.close();
			if(mySocket != null)
				mySocket.close();
		}
		catch(SocketException se)
		{

		}
		catch(IOException e)
		{

		}
	    catch(Exception e)
		{

        	}
    	}
    }

   /**
    * This method is used to assin admin thread status and busy.
    * @param cS Socket Object.
    * @param tS Thread Object.
    * @return boolean.
    */
    public static synchronized boolean isAssignAdmin(Socket cS,Thread tS)
    {
        // Only the first admin session can claim the slot. All admin state changes go through
        // synchronized static methods, so the two flags and both references change together.
        if(AdminThreadStarted)
            return false;
        else
        {
            AdminThreadStarted = true;
            AdminThreadBusy = true;
            AdminSocketRun = cS;
            AdminSocketThread = tS;
            return true;
        }
    }

   /**
    * This method is used to assin admin thread status if not busy.
    * @param cS Socket Object.
    * @param tS Thread Object.
    * @return boolean.
    */
    public static synchronized boolean ifAdminNotBusyThenSet(Socket cS,Thread tS)
    {
        // A new session takes over only when the current one is not busy. It closes the old
        // socket, interrupts the old thread and waits for it, logging failures such as null
        // references left from no earlier assignment.
        if(AdminThreadBusy)
            return false;
        else
        {
            try
            {
                AdminSocketRun.close();
            }catch(Exception e){DatabaseTransactionServer.clientExceptionLog.debug("",e);}
            try
            {
                AdminSocketThread.interrupt();
            }catch(Exception e){DatabaseTransactionServer.clientExceptionLog.debug("",e);}
            try
            {
                // join runs while holding the class lock, so the old thread cannot enter any of
                // these synchronized methods until the takeover returns.
                AdminSocketThread.join();
            }catch(Exception e){DatabaseTransactionServer.clientExceptionLog.debug("",e);}
            AdminThreadStarted = true;
            AdminThreadBusy = true;
            AdminSocketRun = cS;
            AdminSocketThread = tS;
            return true;
        }
    }

   /**
    * This method is used to set admin thread started and busy flag to false.
    */
    public static synchronized void setAdminThreadStartedBusyFalse()
    {
        AdminThreadStarted = false;
        AdminThreadBusy = false;
    }

   /**
    * This method is used to set admin thread busy.
    * @param busy boolean.
    */
    public static synchronized void setAdminThreadBusy(boolean busy)
    {
        AdminThreadBusy = busy;
    }





    /**
     * This method gets the clientIP And checks if the number of connections
     * are within the pre-defined limit.If within the limit then increments
     * the count.If not returns false.
     */
    public static boolean acceptAndInc(String clientIP)
    {
     synchronized(ClientCountLock)
     {
      // The limit is read from the properties on every call, not from AllowedNoOfConn. With a
      // limit of 10, a tenth open connection means refusal, and a new IP starts at 1.
      int allowedCount = NGOWrapperProp.getReference().getClientMaxConnAllowed();
      int currentCount = 0;
      if(ClientSocketInfo.containsKey(clientIP))
      {
          Integer totalCount = (Integer)ClientSocketInfo.get(clientIP);
          currentCount = totalCount.intValue();
          // Only known IPs are checked, so with a limit of 0 or less the first connection from an
          // unseen IP is still accepted.
          if(currentCount >= allowedCount)
            return false;
      }
      currentCount++;
      ClientSocketInfo.put(clientIP,new Integer(currentCount));
      ConnLogFile("\nConnected:: Present no of connections from IP:"+clientIP+" are: "+currentCount+"::");
      return true;
     }
    }
    
    /**
     * This Method is used to Decrement the count of a clientIP whenever a
     * connection from the client goes down.
     */
    public static void decrement(String clientIP)
    {
     synchronized(ClientCountLock)
     {
      // Unknown IPs are ignored. A count never drops below zero and stays in the map at 0 rather
      // than being removed.
      int currentCount = 0;
      if(ClientSocketInfo.containsKey(clientIP))
      {
          Integer totalCount = (Integer)ClientSocketInfo.get(clientIP);
          currentCount = totalCount.intValue();
          if(currentCount > 0)
            currentCount--;
          ClientSocketInfo.put(clientIP,new Integer(currentCount));
      ConnLogFile("\nDisconnected:: Present no of connections from IP :"+clientIP+" are:  "+currentCount+"::");
      }
     }
    }
     /**
     * This Method is used to log connecting Client Information to Connection
     * Logfile.
     */
   private static void ConnLogFile(String msg)
   {
       // Logging failures are caught so they cannot break the accept loop.
       try
       {
         DatabaseTransactionServer.connectionLog.debug(msg);
      }catch(Exception e){DatabaseTransactionServer.clientExceptionLog.debug("",e);}
   }

}
