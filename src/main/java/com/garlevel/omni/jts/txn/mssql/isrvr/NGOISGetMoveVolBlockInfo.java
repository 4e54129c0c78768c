/*
 * Gathers what is needed to move one volume block. VolumeIndex, ClientSite, VolBlockId, UserId and
 * ProcessId are bound to the SQLGetMoveVolBlockInfo procedure under the cabinet's query timeout.
 * The first returned row gives a status in column 1 and, in columns 2 to 10, the old block path,
 * site address and port, version, header, disk and volume ids, and the lock owner and process. The
 * reply holds Status, an Error element when the status is non-zero, then those fields when a row
 * came back; the statement is closed on every path and failures become coded JTSExceptions.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOISGetMoveVolBlockInfo extends NGOServerInterface {
   @Override
   public String execute(Connection connection, XMLParser parser, XMLGenerator xmlGen)
            throws JTSException {
      String cabinetName;
      String tmp;
      CallableStatement callableStmt   = null;
      int               errCode        = 0;
      String            errStr         = null;
      StringBuffer      outputXMLBuf   = null;
      try {
         Object      dtTmVolBlockCrtd = null;
         int         siteId           = 0;
         int         errCodeInDb      = 0;
         cabinetName = parser.getValueOf("CabinetName");
         callableStmt = connection.prepareCall
            ("exec SQLGetMoveVolBlockInfo ?,?,?,?,?");
         // bind the incoming parameters
         callableStmt.setShort
            (1, (Short.parseShort(parser.getValueOf("VolumeIndex"))));
         callableStmt.setShort
            (2, (Short.parseShort(parser.getValueOf("ClientSite"))));
         // VolBlockId and UserId are parsed as int and ProcessId as short, so a ProcessId such as
         // 70000 fails parsing and is reported with code -1012.
         callableStmt.setInt
            (3, (Integer.parseInt(parser.getValueOf("VolBlockId"))));
         callableStmt.setInt
            (4, (Integer.parseInt(parser.getValueOf("UserId"))));
         callableStmt.setShort
            (5, (Short.parseShort(parser.getValueOf("ProcessId"))));
         dtTmVolBlockCrtd = null;
            /* set timeout for SQL */
         callableStmt.setQueryTimeout
            (ServerProperty.getReference().getQueryTimeout(cabinetName));
         callableStmt.execute();
         ResultSet rs = callableStmt.getResultSet();
         outputXMLBuf = new StringBuffer(500);
         outputXMLBuf.append(xmlGen.createOutputFile("NGOISGetMoveVolBlockInfo"));
         // Get the row from the result set and form the o/p XML file
         boolean hasRow = rs != null && rs.next();
         if (hasRow) {
            errCodeInDb = rs.getInt(1);
            outputXMLBuf.append(xmlGen.writeValueOf("Status",
               String.valueOf(errCodeInDb)));
         }
         // write the status message
         if (errCodeInDb != 0) {
            // Error is added for any non-zero status, and the fields below still follow it when a
            // row was returned.
            outputXMLBuf.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(errCodeInDb)));
         } 
         if (hasRow) {
         // Fields are read by column position and each wasNull follows its own getString, so a
         // NULL path, address or version becomes an empty element.
         tmp = rs.getString(2);
         outputXMLBuf.append(xmlGen.writeValueOf("OldVolumeBlockPath",
                  rs.wasNull() ? "" : tmp.trim()));
         tmp = rs.getString(3);
         outputXMLBuf.append(xmlGen.writeValueOf("SiteAddress",
                  rs.wasNull() ? "" : tmp.trim()));
         outputXMLBuf.append(xmlGen.writeValueOf("PortId",
               String.valueOf((int)rs.getShort(4))));
         tmp = rs.getString(5);
         outputXMLBuf.append(xmlGen.writeValueOf("Version",
                  rs.wasNull() ? "" : tmp.trim()));
         outputXMLBuf.append(xmlGen.writeValueOf("VolBlockHeader",
               String.valueOf((int)rs.getShort(6))));
         outputXMLBuf.append(xmlGen.writeValueOf("DiskId",
               String.valueOf((int)rs.getShort(7))));
         outputXMLBuf.append(xmlGen.writeValueOf("OldVolumeId",
               String.valueOf((int)rs.getShort(8))));
         // LockByUser is the only int among the trailing ids; the others are short columns widened
         // to int.
         outputXMLBuf.append(xmlGen.writeValueOf("LockByUser",
               String.valueOf(rs.getInt(9))));
         outputXMLBuf.append(xmlGen.writeValueOf("ProcessId",
               String.valueOf((int)rs.getShort(10))));
         }
         outputXMLBuf.append(xmlGen.closeOutputFile("NGOISGetMoveVolBlockInfo"));
      } // end of try
      catch (SQLException e) {
         ErrorLogger.getError(e);
         errCode = -1003;
         errStr = e.getMessage();
      }
      catch (NumberFormatException nfe) {
         ErrorLogger.getError(nfe);
         errCode = -1012;
      }
      catch (java.lang.NullPointerException npe) {
         ErrorLogger.getError(npe);
         errCode = -1001;
      }
      catch (Exception e) {
         ErrorLogger.getError(e);
         errCode = -1000;
         errStr  = e.toString();
      } catch( Error e ) {
         ErrorLogger.getError(e);
         errCode = -1000;
         errStr  = e.toString();
      } finally {
         try
         {
            if( callableStmt != null )
            {
               callableStmt.close( );
               callableStmt = null;
            }
         }
         catch( SQLException e )
         {
            // nothing to do
         }
         // Any code set by a catch block is raised here once the statement is closed, so no
         // partial reply is returned.
         if( errCode != 0 )
            throw new JTSException( errCode, errStr );
      }
      return outputXMLBuf.toString( );
   }
}
