/*
 * Returns the DocSum value for a volume and client site over a date range. VolumeIndex,
 * ClientSite, StartDate and EndDate are bound to the SQLGetPeriodicDataReport procedure under the
 * cabinet's query timeout. The first returned row gives a status in column 1 and DocSum in column
 * 2. The reply holds Status, an Error element when the status is non-zero, and DocSum when a row
 * was returned; failures are logged and rethrown as coded JTSExceptions after the statement is
 * closed.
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

public class NGOISGetPeriodicDataReport extends NGOServerInterface {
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
            ("exec SQLGetPeriodicDataReport ?,?,?,?");
         // bind the incoming parameters
         callableStmt.setShort
            (1, (Short.parseShort(parser.getValueOf("VolumeIndex"))));
         callableStmt.setShort
            (2, (Short.parseShort(parser.getValueOf("ClientSite"))));
         // An empty StartDate binds SQL NULL typed CHAR; any other value, of one character or
         // more, is bound unchanged as text, with no padding.
         tmp = parser.getValueOf("StartDate");
         if (tmp.equals("")) {
            callableStmt.setNull(3, java.sql.Types.CHAR);
         } else if (tmp.length() != 1) {
            callableStmt.setString(3, tmp);
         } else {
            callableStmt.setString(3, tmp);
         }
         // EndDate follows the same rule, as parameter 4.
         tmp = parser.getValueOf("EndDate");
         if (tmp.equals("")) {
            callableStmt.setNull(4, java.sql.Types.CHAR);
         } else if (tmp.length() != 1) {
            callableStmt.setString(4, tmp);
         } else {
            callableStmt.setString(4, tmp);
         }
         dtTmVolBlockCrtd = null;
            /* set timeout for SQL */
         callableStmt.setQueryTimeout
            (ServerProperty.getReference().getQueryTimeout(cabinetName));
         callableStmt.execute();
         ResultSet rs = callableStmt.getResultSet();
         outputXMLBuf = new StringBuffer(500);
         outputXMLBuf.append(xmlGen.createOutputFile("NGOISGetPeriodicDataReport"));
         // Get the row from the result set and form the o/p XML file
         boolean rowRead = rs != null && rs.next();
         if (rowRead) {
            errCodeInDb = rs.getInt(1);
            outputXMLBuf.append(xmlGen.writeValueOf("Status",
               String.valueOf(errCodeInDb)));
         }
         // write the status message
         if (errCodeInDb != 0) {
            // Error is written for any non-zero status, and DocSum still follows when the row
            // exists.
            outputXMLBuf.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(errCodeInDb)));
         } 
         if (rowRead) {
            // With no row, neither Status nor DocSum is written and the reply is just the opening
            // and closing elements.
            outputXMLBuf.append(xmlGen.writeValueOf("DocSum",
                  String.valueOf(rs.getInt(2))));
         }
         outputXMLBuf.append(xmlGen.closeOutputFile("NGOISGetPeriodicDataReport"));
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
            // The close runs on success and failure alike, and an SQLException from it is ignored.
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
         // Raising here, after the close, keeps a partial buffer from being returned.
         if( errCode != 0 )
            throw new JTSException( errCode, errStr );
      }
      return outputXMLBuf.toString( );
   }
}
