/*
 * Keeps cabinet connections alive on a timer. A thread in the wrapper's thread group repeatedly
 * asks the call broker for the cabinet list, passes the list to UpdateConnection once per entry,
 * and then sleeps for a tenth of the socket timeout. UpdateConnection sends an NGOUpdateConnection
 * request for each cabinet, but only after half the timeout has passed since the last refresh,
 * which is tracked in connectionUpdatedAt.
 */
package com.garlevel.wrapper;

import com.garlevel.omni.jts.client.NGOXMLCallBroker;
import com.garlevel.omni.jts.cmgr.NGXmlList;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;

class NGTimeOut extends Thread
{
 NGOXMLCallBroker oXmlCallBroker = new NGOXMLCallBroker();
 int iSocketTimeOut;
 private long connectionUpdatedAt;

  public NGTimeOut(ThreadGroup thrdGroup) throws JTSException
  {
    super(thrdGroup,"NGTimeOut");
    iSocketTimeOut = NGOWrapperProp.getReference().getSocketTimeOut();
    // timeout is configured in minutes, 15 minutes when not set, as for the client sockets
    if(iSocketTimeOut == 0)
      iSocketTimeOut = 15;
    connectionUpdatedAt = 0;
  }

  private NGXmlList getListOfCabinets() throws JTSException
  {
    String outputXml=null;
    NGXmlList ngXmlList=null;

    StringBuffer strBuff = new StringBuffer();
    strBuff.append("<?xml version=\"1.0\"?>");
    strBuff.append("<NGOGetListOfCabinets_Input>");
    strBuff.append("<Option>NGOGetListOfCabinets</Option>");
    strBuff.append("</NGOGetListOfCabinets_Input>");
    outputXml=  oXmlCallBroker.jumpToFunction(strBuff.toString());
    XMLParser xmlParser = new XMLParser(outputXml);
    ngXmlList = xmlParser.createList("Cabinets", "CabinetStructure");
    strBuff = null;
    return ngXmlList;
  }

  public void run()
  {
    NGXmlList ngXmlList=null;
    // Starting the clock here means the first refresh waits for half the timeout instead of firing
    // on the first pass.
    connectionUpdatedAt = System.currentTimeMillis();
    
   
    while(true)
    {
      try
      { 
	// Any failure while listing or refreshing is swallowed by the outer catch, so the next attempt
	// comes after the usual sleep.
	ngXmlList = getListOfCabinets();
        StringBuffer xList = new StringBuffer(ngXmlList.getList());
        XMLParser xmlParser = new XMLParser(xList.toString());
        xmlParser.getNoOfFields("CabinetStructure");
        ngXmlList.reInitialize(); 
        while(ngXmlList.hasMoreElements())
        {
           try
           {
             UpdateConnection(ngXmlList);
           }
           catch(Exception e)
           {
             System.out.println("Exception Occured in NGOUpdateConnection......"+e.getMessage());
           }
           ngXmlList.skip();
        }
        Thread.yield();
      }
      catch(Exception exp)
      {
      }
      // An interrupt only cuts the sleep short, because the surrounding loop has no exit.
      try
      {
        // For example, 30 minutes gives a 180,000 ms (3 minute) sleep, and a timeout not set (15
        // minutes) gives 90,000 ms.
        Thread.sleep((iSocketTimeOut*60 * 1000)/10);
      }
      catch(InterruptedException ignore)
      {
      }
    }

  }

  /**
   * Refreshes the connection of every listed cabinet once half of the
   * socket timeout has elapsed since the last refresh.
   */
  public void UpdateConnection(NGXmlList cabInfo) throws JTSException
  {
      StringBuffer xList = new StringBuffer(cabInfo.getList());

      XMLParser xmlParser = new XMLParser(xList.toString());
    int noCab = xmlParser.getNoOfFields("CabinetStructure");
      String cabinetName = null;
    
    // Integer division halves the minutes first. A timeout of 30 gives 15 minutes (900,000 ms), 15
    // gives 7 minutes (420,000 ms), and 1 gives 0, so every call refreshes. With the 3-minute
    // sleep that a 30-minute timeout produces, a refresh happens about every fifth pass.
    if( (System.currentTimeMillis() - connectionUpdatedAt) >= (iSocketTimeOut/2) * 60 * 1000 )
    {
      for (int i = 0;i<noCab;i++)
      {
        if (i==0)
          cabinetName = xmlParser.getFirstValueOf("CabinetName");
        else
          cabinetName = xmlParser.getNextValueOf("CabinetName");
        StringBuffer strBuff = new StringBuffer();
        strBuff.append("<?xml version=\"1.0\"?>");
        strBuff.append("<NGOUpdateConnection_Input>");
        strBuff.append("<Option>NGOUpdateConnection</Option>");
        strBuff.append("<Duration>"+iSocketTimeOut+"</Duration>");
        strBuff.append("<CabinetName>"+cabinetName+"</CabinetName>");
        strBuff.append("</NGOUpdateConnection_Input>");
        oXmlCallBroker.jumpToFunction(strBuff.toString()) ;
        System.out.println("Time Elapsed since last check for NGOUpdateConnection:: "+(((System.currentTimeMillis() - connectionUpdatedAt)/60)/1000)+" minutes:"+"\n");
      }
        // The clock is reset after all cabinets are sent, so later UpdateConnection calls in the
        // same pass normally fail the check and send nothing.
        connectionUpdatedAt = System.currentTimeMillis();   
    }
  }
}
