/*
 * Lists every volume block that the SQLGetLockedVolBlockList procedure reports as locked. The
 * procedure takes no input and runs without a per-cabinet timeout. Each returned row becomes one
 * LockedVolumeBlock element with site, volume, block, locking user and process ids, and the rows
 * are counted as they are written. The reply always starts with Status 0, since no status column
 * is read, and ends with the count; failures are logged and rethrown as coded JTSExceptions.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOISGetLockedVolBlockList extends NGOServerInterface {
   @Override
   public String execute(Connection connection, XMLParser parser, XMLGenerator xmlGen)
            throws JTSException {
      CallableStatement callableStmt   = null;
      int               errCode        = 0;
      String            errStr         = null;
      StringBuffer      outputXMLBuf   = null;
      try {
         int         siteId           = 0;
         callableStmt = connection.prepareCall("exec SQLGetLockedVolBlockList");
         callableStmt.execute();
         ResultSet rs = callableStmt.getResultSet();
         outputXMLBuf = new StringBuffer(500);
         outputXMLBuf.append(xmlGen.createOutputFile("NGOISGetLockedVolBlockList"));
         int oldSiteId = 0;
         int oldV1     = 0;
         int oldVol    = 0;
         // write the status message
         outputXMLBuf.append(xmlGen.writeValueOf("Status",
                  String.valueOf(0)));
         int count         = 0;
         // The list wrapper and item tags are appended as raw text, not through xmlGen, so their
         // spelling and newlines are fixed here.
         outputXMLBuf.append("<LockedVolumeBlocksList>\n");
         // An empty result set skips the loop, giving an empty list and a NoOfVolumeBlocks of 0;
         // three rows give three blocks and a count of 3.
         while (rs.next()) {
            outputXMLBuf.append("<LockedVolumeBlock>\n");
            outputXMLBuf.append(xmlGen.writeValueOf("SiteId",
                  String.valueOf((int)rs.getShort(1))));
            outputXMLBuf.append(xmlGen.writeValueOf("VolumeId",
                  String.valueOf((int)rs.getShort(2))));
            outputXMLBuf.append(xmlGen.writeValueOf("VolBlockId",
                  String.valueOf(rs.getInt(3))));
            outputXMLBuf.append(xmlGen.writeValueOf("LockByUser",
                  String.valueOf(rs.getInt(4))));
            outputXMLBuf.append(xmlGen.writeValueOf("ForProcessId",
                  String.valueOf((int)rs.getShort(5))));
            count++;
            outputXMLBuf.append("</LockedVolumeBlock>\n");
         }
         outputXMLBuf.append("</LockedVolumeBlocksList>\n");
         // The count is written after the list is closed, so readers find it after the blocks
         // rather than before them.
         outputXMLBuf.append(xmlGen.writeValueOf("NoOfVolumeBlocks",
            String.valueOf(count)));
         outputXMLBuf.append(xmlGen.closeOutputFile("NGOISGetLockedVolBlockList"));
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
         // Thrown after the close so the statement is released on failure too.
         if( errCode != 0 )
            throw new JTSException( errCode, errStr );
      }
      return outputXMLBuf.toString( );
   }
}
