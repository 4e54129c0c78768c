/*
 * Returns the stored size of one document. VolumeIndex and DocumentIndex from the request are
 * passed to the SQLGetDocSize procedure under the cabinet's query timeout, and the first returned
 * row supplies a status in column 1 and the size in column 2. The reply holds Status, an Error
 * element when the status is non-zero, and DocumentSize, and then the statement is closed;
 * failures are logged and rethrown as coded JTSExceptions.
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

public class NGOISGetDocSize extends NGOServerInterface {
   @Override
   public String execute(Connection connection, XMLParser parser, XMLGenerator xmlGen)
            throws JTSException {
      String cabinetName;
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
               ("exec SQLGetDocSize ?,?");
         // bind the incoming parameters
         callableStmt.setShort
            (1, (Short.parseShort(parser.getValueOf("VolumeIndex"))));
         callableStmt.setInt
            (2, (Integer.parseInt(parser.getValueOf("DocumentIndex"))));
         dtTmVolBlockCrtd = null;
         /* set timeout for SQL */
         callableStmt.setQueryTimeout
            (ServerProperty.getReference().getQueryTimeout(cabinetName));
         callableStmt.execute();
         ResultSet rs = callableStmt.getResultSet();
         outputXMLBuf = new StringBuffer(500);
         outputXMLBuf.append(xmlGen.createOutputFile("NGOISGetDocSize"));
         // Get the row from the result set and form the o/p XML file
         if (rs != null && rs.next()) {
            errCodeInDb = rs.getInt(1);
            outputXMLBuf.append(xmlGen.writeValueOf("Status",
               String.valueOf(errCodeInDb)));
         }
         // write the status message
         if (errCodeInDb != 0) {
            // The message text comes from JTSDBError for the procedure's own code, unlike the
            // negative codes set in the catch blocks below.
            outputXMLBuf.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(errCodeInDb)));
         } 
         // DocumentSize is written whatever the status was, from the same row as the status, so a
         // reply can carry both Error and DocumentSize.
         outputXMLBuf.append(xmlGen.writeValueOf("DocumentSize",
               String.valueOf(rs.getInt(2))));
         outputXMLBuf.append(xmlGen.closeOutputFile("NGOISGetDocSize"));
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
         // A non-zero code means the buffer may hold only part of a reply or nothing at all;
         // throwing here keeps that text from being returned.
         if( errCode != 0 )
            throw new JTSException( errCode, errStr );
      }
      return outputXMLBuf.toString( );
   }
}
