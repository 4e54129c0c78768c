/*
 * Fetches everything needed to read one document. VolumeIndex, ClientSite, DocumentIndex and
 * UserIndex are bound to the SQLGetDocument procedure, and the first returned row is copied into
 * the reply in column order. Column 1 becomes Status, with an Error element added when it is
 * non-zero. Columns 2 to 16 follow as location, size, remote site, version, header, disk and
 * application fields whatever the status. The statement is closed on every path, and failures are
 * logged and rethrown as JTSExceptions carrying a code.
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

public class NGOISGetDocument extends NGOServerInterface {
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
            ("exec SQLGetDocument ?,?,?,?");
         // bind the incoming parameters
         callableStmt.setShort
            (1, (Short.parseShort(parser.getValueOf("VolumeIndex"))));
         // ClientSite is parsed as a short too, so any value outside -32768 to 32767 ends in the
         // NumberFormatException handler.
         callableStmt.setShort
            (2, (Short.parseShort(parser.getValueOf("ClientSite"))));
         callableStmt.setInt
            (3, (Integer.parseInt(parser.getValueOf("DocumentIndex"))));
         // An empty UserIndex binds NULL typed CHAR as parameter 4; a single character such as "3"
         // is sent padded as "3 ", and longer text is sent as is.
         tmp = parser.getValueOf("UserIndex");
         if (tmp.equals("")) {
            callableStmt.setNull(4, java.sql.Types.CHAR);
         } else if (tmp.length() != 1) {
            callableStmt.setString(4, tmp);
         } else {
            callableStmt.setString(4, tmp + " ");
         }
         dtTmVolBlockCrtd = null;
         /* set timeout for SQL */
         callableStmt.setQueryTimeout
            (ServerProperty.getReference().getQueryTimeout(cabinetName));
         callableStmt.execute();
         ResultSet rs = callableStmt.getResultSet();
         outputXMLBuf = new StringBuffer(500);
         outputXMLBuf.append(xmlGen.createOutputFile("NGOISGetDocument"));
         // Get the row from the result set and form the o/p XML file
         if (rs != null && rs.next()) {
            errCodeInDb = rs.getInt(1);
            outputXMLBuf.append(xmlGen.writeValueOf("Status",
               String.valueOf(errCodeInDb)));
         }
         // write the status message
         if (errCodeInDb != 0) {
            outputXMLBuf.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(errCodeInDb)));
         }
         // From here on fields are read by position, so the procedure's column order must match:
         // column 2 is DocOnRemoteSite and column 16 is AppName.
         outputXMLBuf.append(xmlGen.writeValueOf("DocOnRemoteSite",
               String.valueOf(rs.getInt(2))));
         outputXMLBuf.append(xmlGen.writeValueOf("VolBlockId",
               String.valueOf(rs.getInt(3))));
         // Each text column is checked with wasNull straight after its getString, so a NULL
         // becomes an empty element and a padded value such as "ABC  " is trimmed to "ABC".
         tmp = rs.getString(4);
         outputXMLBuf.append(xmlGen.writeValueOf("VolBlockPath",
               rs.wasNull() ? "" : tmp.trim()));
         outputXMLBuf.append(xmlGen.writeValueOf("DocumentOffset",
               String.valueOf(rs.getInt(5))));
         outputXMLBuf.append(xmlGen.writeValueOf("DocumentSize",
               String.valueOf(rs.getInt(6))));
         tmp = rs.getString(7);
         outputXMLBuf.append(xmlGen.writeValueOf("SiteName",
                  rs.wasNull() ? "" : tmp.trim()));
         // Short columns here are passed to String.valueOf without a cast, and the text is the
         // same decimal as the int-cast form used in the other handlers.
         outputXMLBuf.append(xmlGen.writeValueOf("RemoteSiteId",
               String.valueOf(rs.getShort(8))));
         tmp = rs.getString(9);
         outputXMLBuf.append(xmlGen.writeValueOf("RemoteSiteAddress",
                  rs.wasNull() ? "" : tmp.trim()));
         outputXMLBuf.append(xmlGen.writeValueOf("RemotePortId",
               String.valueOf(rs.getShort(10))));
         tmp = rs.getString(11);
         outputXMLBuf.append(xmlGen.writeValueOf("Version",
                  rs.wasNull() ? "" : tmp.trim()));
         outputXMLBuf.append(xmlGen.writeValueOf("DocHeader",
               String.valueOf(rs.getShort(12))));
         outputXMLBuf.append(xmlGen.writeValueOf("VolBlockHeader",
               String.valueOf(rs.getShort(13))));
         outputXMLBuf.append(xmlGen.writeValueOf("DiskId",
               String.valueOf(rs.getShort(14))));
         outputXMLBuf.append(xmlGen.writeValueOf("OldVolumeId",
               String.valueOf(rs.getShort(15))));
         tmp = rs.getString(16);
         outputXMLBuf.append(xmlGen.writeValueOf("AppName",
                  rs.wasNull() ? "" : tmp.trim()));
            outputXMLBuf.append(xmlGen.closeOutputFile("NGOISGetDocument"));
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
            // Closing the statement also closes the result set read above; an SQLException from
            // close is dropped so the earlier error code survives.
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
         // Control reaches the return with a complete reply only when every step succeeded.
         if( errCode != 0 )
            throw new JTSException( errCode, errStr );
      }
      return outputXMLBuf.toString( );
   }
}
