/*
 * Loads the wrapper's settings once, into an instance built when the class initializes, from
 * ngdbini/NGOWrapper.xml under the configured Omni location, or under the working directory when
 * the locator's status is false. Other classes read the values through getReference() and the
 * getters. The admin and wrapper ports, the admin start flag, the socket timeout and the
 * per-client connection limit all drive the wrapper's listeners. changeWrapProp rewrites the file
 * with a new socket timeout and wrapper port, copies every other element from the file as it
 * stands, and then updates those two in-memory values. Read failures are only logged, so the
 * fields keep their Java defaults.
 */
package com.garlevel.wrapper;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.OmniConfigLocator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
*This class reads and writes the Wrapper setting in NGOWrapper.xml file.
*/
public final class NGOWrapperProp
{

   /**
    * wrapperProp  class object.
    */
    private static NGOWrapperProp wrapperProp = new NGOWrapperProp();

   /**
    * Wrapper Proerty.
    */
    private int SocketTimeOut;
    /**
     * Ports are shorts, so a configured value above 32767 cannot be held here; the wrapper client
     * passes these straight to ServerSocket.
     */
    private short AdminPort;
    private short WrapperPort;
    private String WrapperIP;
    /**
     * Only "Y", compared ignoring case by the wrapper client, starts the admin listener; any other
     * value leaves it off.
     */
    private String AdminStart;
    private String Debug;
    private String CharacterSet;
    /**
    * PropPath= path of ini file.
    */
    private String PropPath;
	/**
	* Maximum number of connections allowed per client.
	*/
	private int ClientMaxConnAllowed;

    public NGOWrapperProp()
    {
	BufferedReader buf=null;
	String tmp=null;
	StringBuffer str=new StringBuffer();
	try
	{
            OmniConfigLocator cfgLoacator = OmniConfigLocator.getInstance();
            OmniConfigLocator.loadProperty();
            // When the status is false, the process working directory becomes the base path for
            // the settings file.
            boolean status = cfgLoacator.getStatus();
            if(status == false)
               PropPath = System.getProperty("user.dir");
            else
               PropPath = cfgLoacator.getLocation("Omni_Config_Location");

            buf = new BufferedReader(new FileReader(PropPath+ File.separator+"ngdbini/NGOWrapper.xml"));
            // Lines are joined with no separator, so the parser receives the whole file as one
            // string.
            do
            {
                tmp=buf.readLine();
                if(tmp!=null)
                    str.append(tmp);
            }while(tmp!=null);
            tmp=null;
            buf.close();
            buf=null;
	    XMLParser xmlParser = new XMLParser(str.toString());
	    SocketTimeOut =  xmlParser.getIntOf("SocketTimeOut",30,true);             
	    WrapperIP       =  xmlParser.getValueOf("WrapperIP","192.168.5.72", true);
	    AdminPort       =  xmlParser.getShortOf ("AdminPort", (short)9999,  true);
	    WrapperPort     =  xmlParser.getShortOf ("WrapperPort",  (short)3333, true);
	    AdminStart      =  xmlParser.getValueOf("AdminStart" , "N", true);
	    Debug           =  xmlParser.getValueOf ("Debug" , "N", true);
	    CharacterSet    =  xmlParser.getValueOf ("CharacterSet" , "ISO8859_1" , true);
		/*Effective Connections*/
	    ClientMaxConnAllowed = xmlParser.getIntOf("ClientMaxConnAllowed",10,true);
	    xmlParser       	= null;
	    str        = null;
	}catch(FileNotFoundException e)
	{
           // A missing file, a parse error or a read error ends up in these handlers. Fields set
           // before the failure keep their values and the rest stay 0 or null. A SocketTimeOut of
           // 0 is treated as 15 minutes by both the client listener and the timeout thread.
           DatabaseTransactionServer.clientExceptionLog.debug("",e);
	}
	catch(JTSException jts)
	{
            DatabaseTransactionServer.clientExceptionLog.debug("",jts);
	}
	catch(IOException io)
	{
            DatabaseTransactionServer.clientExceptionLog.debug("",io);
	}
    }

   /**
    * Method to get wrapper property value.
    */
    public static NGOWrapperProp getReference()
    {
        return wrapperProp;
    }

   /**
    * Method to get wrapper property value.
    * @return WrapperIP.
    */
    public String getWrapperIP()
    {
        return WrapperIP;
    }

   /**
    * Method to get wrapper property value.
    * @return SocketTimeOut.
    */
    public int getSocketTimeOut()
    {
        return SocketTimeOut;
    }

   /**
    * Method to get wrapper property value.
    * @return AdminPort.
    */
    public short getAdminPort()
    {
        return AdminPort;
    }

   /**
    * Method to get wrapper property value.
    * @return AdminStart.
    */
    public String getAdminStart()
    {
        return AdminStart;
    }

   /**
    * Method to get wrapper property value.
    * @return WrapperPort.
    */
    public short getWrapperPort()
    {
        return WrapperPort;
    }

   /**
    * Method to get wrapper property value.
    * @return Debug.
    */
    public String getDebugMode()
    {
        return Debug;
    }

   /**
    * Method to get Character Set
    * @return CharacterSet property set for Reading File.
    */
    public String getCharacterSet()
    {
        return CharacterSet;
    }
    
    /**
     * acceptAndInc in the wrapper client reads this on every accepted connection, so it is this
     * value, and not the copy the client takes at startup, that limits connections per IP.
     */
    public int getClientMaxConnAllowed()
    {
   	return ClientMaxConnAllowed;
    }

   /**
    * Method to set wrapper property value.
    * @param socketTimeOut.
    * @param wrapperPort.
    */
    public void changeWrapProp(String socketTimeOut,String wrapperPort)
    {
        BufferedReader xmlBroker=null;
        BufferedWriter XmlReadWriter=null;
        StringBuffer str=new StringBuffer();
        String tmp=null;
		try 
		{

			// The file is read again here rather than reused from startup, so hand edits made
			// since then are carried into the rewrite.
			xmlBroker = new BufferedReader(new FileReader(PropPath+ File.separator+"ngdbini/NGOWrapper.xml"));
		    do
		    {
		        tmp=xmlBroker.readLine();
                if(tmp!=null)
		            str.append(tmp);
		    }while(tmp!=null);
	            xmlBroker.close();
		    XMLParser xmlParser = new XMLParser(str.toString());
            StringBuffer xmlWriter= new StringBuffer();
            XMLGenerator xmlGen=new XMLGenerator();
            xmlWriter.append("<?xml version=\"1.0\"?><WrapperInfo>");
            xmlWriter.append(xmlGen.writeValueOf("SocketTimeOut",socketTimeOut));
            // Every element except the two arguments is copied as text from the file on disk, not
            // from the values held in memory.
            xmlWriter.append(xmlGen.writeValueOf("WrapperIP",xmlParser.getValueOf("WrapperIP")));
            xmlWriter.append(xmlGen.writeValueOf("AdminPort",xmlParser.getValueOf("AdminPort")));
            xmlWriter.append(xmlGen.writeValueOf("WrapperPort",wrapperPort));
            xmlWriter.append(xmlGen.writeValueOf("AdminStart",xmlParser.getValueOf("AdminStart")));
            xmlWriter.append(xmlGen.writeValueOf("Debug",xmlParser.getValueOf("Debug")));
            xmlWriter.append(xmlGen.writeValueOf("CharacterSet",xmlParser.getValueOf("CharacterSet")));
			xmlWriter.append(xmlGen.writeValueOf("ClientMaxConnAllowed",xmlParser.getValueOf("ClientMaxConnAllowed")));
            xmlWriter.append("</WrapperInfo>");
            short newWrapperPort = Short.parseShort(wrapperPort);
            int newSocketTimeOut = Integer.parseInt(socketTimeOut);
            // Opening with append false truncates the file; the new content is written as a single
            // line.
            XmlReadWriter=new BufferedWriter(new FileWriter(PropPath+ File.separator+"ngdbini/NGOWrapper.xml",false));
            XmlReadWriter.write(xmlWriter.toString());
            XmlReadWriter.flush();
            // In-memory values change only after the write. A non-numeric argument throws
            // NumberFormatException above, which is not caught, before the file is opened.
            WrapperPort = newWrapperPort;
            SocketTimeOut =  newSocketTimeOut;
            xmlParser=null;
		}
		catch(FileNotFoundException e)
		{
	            
		    DatabaseTransactionServer.clientExceptionLog.debug("",e);
		}catch(IOException io)
		{
	            
		    DatabaseTransactionServer.clientExceptionLog.debug("",io);
		}finally
		{
		    // xmlBroker was already closed after reading, and closing it a second time has no
		    // further effect.
		    try
	       	    {
			if(xmlBroker!=null)
			    xmlBroker.close();
			if(XmlReadWriter!=null)
			    XmlReadWriter.close();
		    }catch(Exception e)
 		    {
			DatabaseTransactionServer.clientExceptionLog.debug("",e);
		    }
		}
    }
}
