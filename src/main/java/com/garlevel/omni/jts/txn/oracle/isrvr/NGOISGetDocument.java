/*
 * Fetches where a document's content is stored, and how to read it, through DBGetDocument of
 * ISOraDocPkg, and returns the details as a response XML string. execute reads volume index,
 * client site, document index and an optional user index from the request, binds them as the first
 * four placeholders, and registers fifteen outputs plus a status. After the call runs under the
 * cabinet's query timeout, it writes Status and, for a non-zero status, an Error message. It then
 * writes every output in a fixed order: remote flag, volume block id and path, offset, size, site
 * name, remote site id, address and port, version, the two header values, disk id, old volume id
 * and application name. Failures are logged, mapped to a negative code and rethrown as
 * JTSException after the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class NGOISGetDocument extends NGOServerInterface
{
	// argument list for formal arguments of stored procedure

     private static final int ARG_VOLUMEINDEX   			= 1;
	 /**
	  * Positions 1 to 4 are inputs, 5 to 19 are outputs and position 20 is the status; the call
	  * text must keep exactly twenty placeholders in this order.
	  */
	 private static final int ARG_SITE 						= 2;
     private static final int ARG_DOCUMENTINDEX 			= 3;
     private static final int ARG_USERINDEX             	= 4;
	 private static final int ARG_DOCONREMOTESITE   		= 5;
     private static final int ARG_VOLBLOCKID    			= 6;
     private static final int ARG_VOLBLOCKPATH  			= 7;
     private static final int ARG_DOCUMENTOFFSET      		= 8;
     private static final int ARG_DOCUMENTSIZE      		= 9;	 
     private static final int ARG_SITENAME                  = 10;
     private static final int ARG_REMOTESITENUM            = 11;
     private static final int ARG_REMOTEADDRESS             = 12;
     private static final int ARG_REMOTEPORTENUM            = 13;
     private static final int ARG_VERSION            		= 14;

	 private static final int ARG_DOCHEADER				   = 15;
	 private static final int ARG_VOLBLKHEADER			   = 16;
	 private static final int ARG_DISKID				   = 17;

	 private static final int ARG_OLDVOLUMEID				   = 18;  // OLD VOLUMEID
		
	 private static final int ARG_APPNAME                	= 19;
	 private static final int ARG_RETURN                    = 20;

	 // main method
     public String execute(Connection con,XMLParser inputXmlDoc,XMLGenerator outputXmlDoc) throws JTSException
	 {
          short volIndex = 0;
          int nSite = 0;
          int docIndex  = 0;
          int volBlkId = 0;
          int docOffset = 0;
          int docSize = 0;
          short remSiteId = 0;
          short remPortId = 0;
		  short volBlkHeader = 0;
		  short docHeader = 0;
		  short disId = 0;
		  short oldVolId = 0; //OLDVOLUMEID
          int returnType = -1;
          int errcode = 0;		
		  String cabinetName = null;
          String errorStr = null;
          String sName = null;
          StringBuffer strBuff = null;
          CallableStatement cs = null;

          try
          {
               cabinetName = inputXmlDoc.getValueOf("CabinetName");
               cs = con.prepareCall("{call ISOraDocPkg.DBGetDocument(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
               //getting required arguments here
               volIndex = Short.parseShort(inputXmlDoc.getValueOf("VolumeIndex"));
               cs.setShort(ARG_VOLUMEINDEX,volIndex);
			   // ClientSite is parsed as a short and kept in an int, then narrowed back when
			   // bound, so its range is -32768 to 32767; "70000" fails the parse and ends the call
			   // with -1012.
			   nSite = Short.parseShort(inputXmlDoc.getValueOf("ClientSite"));
               cs.setShort(ARG_SITE,(short)nSite);
               docIndex = Integer.parseInt(inputXmlDoc.getValueOf("DocumentIndex"));
               cs.setInt(ARG_DOCUMENTINDEX,docIndex);
               // An empty UserIndex is bound as SQL NULL. If getValueOf returns null here, equals
               // throws NullPointerException and the call ends with -1001.
               sName = inputXmlDoc.getValueOf("UserIndex");
               if (sName.equals(""))
                    cs.setNull(ARG_USERINDEX, Types.CHAR);
               else
                    cs.setString(ARG_USERINDEX, sName);
               sName=null;

               // Each output must be registered before execute with the SQL type its getter
               // expects; numeric values come back as INTEGER or SMALLINT, text as CHAR.
               cs.registerOutParameter(ARG_DOCONREMOTESITE,Types.INTEGER);
               cs.registerOutParameter(ARG_VOLBLOCKID,Types.INTEGER);
               cs.registerOutParameter(ARG_VOLBLOCKPATH, Types.CHAR);
               cs.registerOutParameter(ARG_DOCUMENTOFFSET, Types.INTEGER);	
               cs.registerOutParameter(ARG_DOCUMENTSIZE, Types.INTEGER);                    
               cs.registerOutParameter(ARG_SITENAME, Types.CHAR);
               cs.registerOutParameter(ARG_REMOTESITENUM, Types.SMALLINT);
               cs.registerOutParameter(ARG_REMOTEADDRESS, Types.CHAR);
               cs.registerOutParameter(ARG_REMOTEPORTENUM, Types.SMALLINT);
			   cs.registerOutParameter(ARG_VERSION, Types.CHAR);
			   cs.registerOutParameter(ARG_DOCHEADER, Types.SMALLINT);
			   cs.registerOutParameter(ARG_VOLBLKHEADER, Types.SMALLINT);
			   cs.registerOutParameter(ARG_DISKID, Types.SMALLINT);
			   cs.registerOutParameter(ARG_OLDVOLUMEID, Types.SMALLINT); //OLDVOLUMEID
			   cs.registerOutParameter(ARG_APPNAME, Types.CHAR);			   
               cs.registerOutParameter(ARG_RETURN,Types.INTEGER);
               //Make a call to the stored procedure here
               cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
               cs.execute();

               //collecting all the output here
               strBuff = new StringBuffer(500);
               strBuff.append(outputXmlDoc.createOutputFile("NGOISGetDocument"));

               // The status is written first, and all the values below are written whether or not
               // it is zero.
               returnType =cs.getInt(ARG_RETURN);
               strBuff.append(outputXmlDoc.writeValueOf("Status",String.valueOf(returnType)));
			   if(returnType!=0)
			   {
					strBuff.append(outputXmlDoc.writeValueOf("Error",JTSDBError.getMessage(returnType)));
			   }
               // DocOnRemoteSite is written as the raw integer the procedure returns, with no
               // conversion to a boolean.
               strBuff.append(outputXmlDoc.writeValueOf("DocOnRemoteSite", String.valueOf(cs.getInt(ARG_DOCONREMOTESITE))));
			   volBlkId=cs.getInt(ARG_VOLBLOCKID);
               strBuff.append(outputXmlDoc.writeValueOf("VolBlockId", String.valueOf(volBlkId) ));
               // From here on, every text output turns a SQL NULL into an empty string and trims
               // the blank padding of a non-null CHAR value. wasNull has to be called straight
               // after each getString, before the next getter, or it reports on the wrong
               // parameter.
               sName=cs.getString(ARG_VOLBLOCKPATH);
               sName = cs.wasNull() ? "" : sName.trim();
               strBuff.append(outputXmlDoc.writeValueOf("VolBlockPath", sName));
               docOffset=cs.getInt(ARG_DOCUMENTOFFSET);
               strBuff.append(outputXmlDoc.writeValueOf("DocumentOffset", String.valueOf(docOffset)));
               docSize=cs.getInt(ARG_DOCUMENTSIZE);
               strBuff.append(outputXmlDoc.writeValueOf("DocumentSize", String.valueOf(docSize)));
               sName=cs.getString(ARG_SITENAME);
               sName = cs.wasNull() ? "" : sName.trim();
               strBuff.append(outputXmlDoc.writeValueOf("SiteName", sName));
			   // JDBC getShort and getInt return 0 for a SQL NULL, so a missing numeric output
			   // shows up as "0" in the response.
			   remSiteId=cs.getShort(ARG_REMOTESITENUM);
               strBuff.append(outputXmlDoc.writeValueOf("RemoteSiteId", String.valueOf(remSiteId)));
               sName=cs.getString(ARG_REMOTEADDRESS);
               sName = cs.wasNull() ? "" : sName.trim();
               strBuff.append(outputXmlDoc.writeValueOf("RemoteSiteAddress", sName));
               remPortId = cs.getShort(ARG_REMOTEPORTENUM);
               strBuff.append(outputXmlDoc.writeValueOf("RemotePortId", String.valueOf(remPortId)));
               sName= cs.getString(ARG_VERSION);
               sName = cs.wasNull() ? "" : sName.trim();
               strBuff.append(outputXmlDoc.writeValueOf("Version", sName));

			   // The two header values, disk id and old volume id are passed through unchanged as
			   // short numbers.
			   docHeader=cs.getShort(ARG_DOCHEADER);
			   strBuff.append(outputXmlDoc.writeValueOf("DocHeader", String.valueOf(docHeader)));
			   volBlkHeader=cs.getShort(ARG_VOLBLKHEADER);
			   strBuff.append(outputXmlDoc.writeValueOf("VolBlockHeader", String.valueOf(volBlkHeader)));
			   disId=cs.getShort(ARG_DISKID);
			   strBuff.append(outputXmlDoc.writeValueOf("DiskId", String.valueOf(disId)));
			   // OldVolumeId comes from output position 18 and sits in the response just before
			   // AppName.
			   oldVolId=cs.getShort(ARG_OLDVOLUMEID); //OLDVOLUMEID
			   strBuff.append(outputXmlDoc.writeValueOf("OldVolumeId", String.valueOf(oldVolId))); //OLDVOLUMEID
		
			   sName= cs.getString(ARG_APPNAME);
			   sName = cs.wasNull() ? "" : sName.trim();
               strBuff.append(outputXmlDoc.writeValueOf("AppName", sName));
               // The closing tag is added only if every getter above succeeded; a failure part way
               // through leaves strBuff unfinished, but the finally block then throws, so it is
               // never returned.
               strBuff.append(outputXmlDoc.closeOutputFile("NGOISGetDocument"));
          }// main try ends here
          // error handling code starts here
          catch(SQLException sqlError)
          {
               // Each handler logs the failure and sets errcode; only the SQL and general handlers
               // keep a message in errorStr, so number and null-pointer failures are thrown with a
               // null message.
               ErrorLogger.getError(sqlError);
               errcode = -1003;
               errorStr = sqlError.getMessage();
          }
          catch(NumberFormatException conversionError)
          {
               ErrorLogger.getError(conversionError);
               errcode = -1012;
          }
          catch(NullPointerException npe)
          {
               ErrorLogger.getError(npe);
               errcode = -1001;
          }
          catch(Exception exception)
          {
               ErrorLogger.getError(exception);
               errcode = -1000;
               errorStr = exception.toString();
          }
          catch(Error error)
          {
               ErrorLogger.getError(error);
               errcode = -1000;
               errorStr = error.toString();
          }
          // exception handling code ends here.
          // closing the resources and returning the output xml
          finally
          {
               // Close failures are swallowed so they cannot replace the error code chosen above.
               try
               {
                    if (cs != null)
                    {
						cs.close();
						cs=null;
            		}
               }
               catch(SQLException se)
               {}

               // Throwing from finally means the return below runs only when no handler fired and
               // strBuff holds the full response.
               if (errcode != 0)
               {
                    throw new JTSException(errcode,errorStr);
               }
          }
          return strBuff.toString();
     }
}
