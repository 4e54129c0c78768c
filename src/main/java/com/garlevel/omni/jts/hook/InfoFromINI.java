/*
 * Loads Hook.ini once per class load into a shared Properties table, then uses it to open socket
 * connections, look up cabinet domains and write settings back. The static block finds the ini
 * folder from LdapConfigLocator or the working directory, reads Hook.ini, and configures log4j
 * from the file named by Log4j_properties_file. After that it leaves ini_path pointing at
 * Hook.ini, which store later writes. Each constructor call asks the DIS connection for
 * synchronisation options and sets three flags from the reply. All instances share m_CabProp, so
 * setProperty, setPropertyObject and store act on one table.
 */
package com.garlevel.omni.jts.hook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class InfoFromINI{
    public boolean m_GroupSynch ;
    public boolean m_DoSynch;
    public boolean m_NonDomainSupport ;
    /**
     * Shared by all instances; it stays null if loading Hook.ini fails, and lookups then log and
     * return null or an empty string.
     */
    static Properties m_CabProp;
    /**
     * Lock used only by store, so that writes of the file do not overlap.
     */
    static Object m_critsect = new Object();
    /**
     * Holds the ini folder until the static block succeeds, then the full Hook.ini path.
     */
    static String ini_path;
    /**
     * Root logger until the static block switches to HookLog after configuring log4j.
     */
    static Logger hookLogger = Logger.getRootLogger();
    
    static {
        
        try 
        {   
            //gets the instance of the class ldapconfiglocator
            LdapConfigLocator configInstance = LdapConfigLocator.getInstance();
            //checks config loc
            if(!configInstance.getStatus())
            {
                // Without a located config, the process working directory is used.
                ini_path = System.getProperty("user.dir");
                System.out.println("configInstance is null & Ini path is : " +ini_path);
            }
            else
            {
            ini_path = configInstance.getiniLocation();
            System.out.println("configInstance is not null & Ini path is : " +ini_path);
            
            }
           System.out.println(" hook path is : " +ini_path);
            FileInputStream fis = new FileInputStream(ini_path+File.separator+"Hook.ini");
            String strCurrentDir = System.getProperty("user.dir");
            m_CabProp = new Properties();
            m_CabProp.load(fis);
            
            //gets the prop file path
            String propPath = (String)m_CabProp.get ("Log4j_properties_file");
            // The log4j properties file is resolved relative to the ini folder.
            propPath = ini_path+File.separator+propPath;
            System.out.println("prop file path : " +propPath);
             PropertyConfigurator.configure(propPath);	
             hookLogger = Logger. getLogger ("HookLog");
             hookLogger.info ("prop file path : "+propPath);
            
            // From here on ini_path names the file itself, which store writes over.
            ini_path = ini_path+File.separator+"Hook.ini";
             hookLogger.info ("ini file path is : "+ini_path);
            
             hookLogger.info (" configured HookLogger");
            
            
            String strTemp = (String)m_CabProp.get ("GROUPSYNCH");
            
            fis.close();
        }
        catch(FileNotFoundException e)
        {
            System.out.println("INI file is not found : "+e+" : "+e.getMessage());
            
        }
        catch(IOException e)
        {
            System.out.println("INI file is not loaded : "+e+" : "+e.getMessage());
            
        }
        catch(Exception e)
        {
            System.out.println (" exception while reading ini : " +e+" : "+e.getMessage());
        }
    }
    
    /**
     * Opens a socket, sends the synch-options request and closes the socket; on any failure all
     * three flags stay false.
     */
    public InfoFromINI(){
        //create client socket to communicate with DIS
        ClientSocket oClientSocket = null ;
        try
        {
            m_GroupSynch = false;
            m_DoSynch = false ;
            m_NonDomainSupport = false;
            //create XMLParse object
            XMLParse oXMLParse = new XMLParse();
            //create XMLResponse Object
            
            XMLResponse oXMLResponse = new XMLResponse();
            //make connection with dis
            oClientSocket = getDISConnection();
            
            String strResponse = oClientSocket.sendXML(oXMLResponse.getSynchOptions() );
           hookLogger.debug ("From InfofromINI" );
            
            // check synch option 
            String strDoSynch = oXMLParse.getValueFromXml(strResponse,"DoSynch");
            // Each flag is set only for the value true in any case; a missing or other value
            // leaves it false.
            if(strDoSynch != null && strDoSynch.compareToIgnoreCase("true") == 0)
            {
                m_DoSynch = true;
                hookLogger.debug ("m_DoSynch :" +m_DoSynch);
            }
            
            //check if group sych also required
            String strGroupSynch = oXMLParse.getValueFromXml(strResponse,"GroupSynch");
            if(strGroupSynch != null &&  strGroupSynch.compareToIgnoreCase("true") == 0)
            {
                m_GroupSynch =  true;
                hookLogger.debug ("m_GroupSynch :" +m_GroupSynch);
            }
            
            //check if non domain support has to be provided
            String strNonDomainSuport = oXMLParse.getValueFromXml ( strResponse, "NonDomainSupport");
            if ( (strNonDomainSuport != null) && (strNonDomainSuport.compareToIgnoreCase( "true" ) == 0) )
                m_NonDomainSupport =  true;
            
            oClientSocket.close();
            
        }catch(Exception e){
            hookLogger.error("Problem in getting synch options");
            if (oClientSocket != null) {
                try { oClientSocket.close(); } catch (Exception ce) { }
            }
        }
    }
    
    
    /**
     * Reads DISIPAddress and DISPort from Hook.ini and returns null when either is missing,
     * unresolvable or non-numeric, or when the socket cannot be built.
     */
    public ClientSocket getDISConnection(){
        ClientSocket oClientSocket = null;
        String strIP = "";
        String strPort= "";
        int portNumber = 0;
        try{
            strIP = m_CabProp.getProperty("DISIPAddress");
            strPort = m_CabProp.getProperty("DISPort");
            strPort = strPort.trim();
            strIP = strIP.trim();
            
            
            InetAddress DISIPAddress =  InetAddress.getByName(strIP);
            
            portNumber = Integer.parseInt(strPort);
            
            oClientSocket = new ClientSocket( DISIPAddress, portNumber);
            
        }catch (UnknownHostException e){
            hookLogger.error("Host not Reachable");
            
        }catch(Exception e){
            e.printStackTrace();
            hookLogger.error("From GetDISConnection exception : "+e+" : "+e.getMessage() );
        }
        return oClientSocket;
    }
    
    /**
     * Reads ServerPort from Server.xml in the working directory and connects to that port on the
     * local host; it returns null on any failure.
     */
    public ClientSocket getJTSConnection(){
        ClientSocket oClientSocket = null;
        String strIP = "";
        String strPort= "";
        String strValue = null;
        String xmlPath = "";
        
        // The buffer is sized from the file length, and File.length is 0 for a missing file.
        byte[] inputData = new byte[(int)new File("Server.xml").length()];
        
        try{
            
            FileInputStream oFileInputStream = new FileInputStream("Server.xml");
            int iReadSize = oFileInputStream.read(inputData);
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full or the stream ends.
            while (iReadSize >= 0 && iReadSize < inputData.length) {
                int n = oFileInputStream.read(inputData, iReadSize, inputData.length - iReadSize);
                if (n < 0) break;
                iReadSize += n;
            }
            oFileInputStream.close();
            String inputXML = new String (inputData);
            
            if(iReadSize < 0){
                hookLogger.error("Not able to access the Server.XML.");
                throw new Exception("Not able to access the Server.XML.");
            }
            //get the server port from Server.xml
            
            strPort = new XMLParse().getValueFromXml(inputXML,"ServerPort");
            InetAddress IPAddress =  InetAddress.getLocalHost();
            
            int portNumber = Integer.parseInt(strPort);
            
            //connect to the local server
            oClientSocket = new ClientSocket(IPAddress, portNumber);
            
        }
        catch(FileNotFoundException e){
            hookLogger.error("INI file is not found : "+e+" : "+e.getMessage());
            
        }catch(IOException e){
            hookLogger.error("INI file is not loaded : "+e+" : "+e.getMessage());
            
        }
        catch(Exception e){
            hookLogger.error("INI Entry not found : "+e+" : "+e.getMessage());
        }
        return oClientSocket;
    }
    
    //    looks up the value with the key in upper case
    public String getProperty(String strValue){
        
        // Returns null for an absent key and an empty string when the lookup throws, as it does
        // for a null key or an unloaded table.
        String strProperty = "";
        try{
            strProperty = (m_CabProp.getProperty(strValue.toUpperCase()));
        }
        catch(Exception e){
            hookLogger.error("INI Entry not found : "+e+" : "+e.getMessage());
        }
        return strProperty;
    }
    
    /**
     * Keys are upper-cased to match getProperty; the change stays in memory until store is called.
     */
    public void setProperty(String strKey,String strValue){
        
        try{
            hookLogger.info ("setting property in ini"+ini_path);
            hookLogger.debug("setting property in ini"+ini_path );
            
            m_CabProp.setProperty(strKey.toUpperCase(),strValue);
            
        }
        catch(Exception e){
            hookLogger.error("INI Entry not found : "+e+" : "+e.getMessage());
        }
        
    }
    
    
    /**
     * Replaces the table for every instance, because m_CabProp is static.
     */
    public void setPropertyObject (Properties prop ){
        InfoFromINI.m_CabProp =prop;
    }
    public Enumeration propertyNames(){
        return m_CabProp.propertyNames();
    }
    
    /**
     * Writes the whole table over ini_path under m_critsect; fos is nulled after closing so the
     * finally block does not close it twice.
     */
    public void store(){
        synchronized(m_critsect){
            FileOutputStream fos = null;
            try{
                fos = new FileOutputStream(ini_path);
                m_CabProp.store(fos,"");
                fos.close();
                fos = null;
                
            }
            catch(FileNotFoundException e){
                hookLogger.error("INI file is not found : "+e+" : "+e.getMessage() );
            }
            catch(Exception e){
                hookLogger.error("INI Entry not found : "+e+" : "+e.getMessage() );
            }
            finally{
                if (fos != null) {
                    try { fos.close(); } catch (IOException ce) { }
                }
            }
        }
    }
}
