/*
 * Looks up where a document can be fetched from a remote site. VolumeIndex, DocumentIndex and
 * UserIndex from the request are bound to the SQLGetDocForRemoteAccess procedure, which runs under
 * the cabinet's query timeout, and its first row becomes the XML reply. Column 1 is a status, and
 * only when it is zero are columns 2 to 9 written as the remote site, port, volume block and
 * document location fields. Any exception is logged and turned into a coded JTSException, which is
 * raised only after the statement is closed.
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

public class NGOISGetDocForRemoteAccess extends NGOServerInterface {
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
            ("exec SQLGetDocForRemoteAccess ?,?,?");
         // bind the incoming parameters
         callableStmt.setShort
            (1, (Short.parseShort(parser.getValueOf("VolumeIndex"))));
         callableStmt.setInt
            (2, (Integer.parseInt(parser.getValueOf("DocumentIndex"))));
         tmp = parser.getValueOf("UserIndex");
         // An empty UserIndex binds SQL NULL typed CHAR; a one-character value is padded with a
         // space, so "7" is sent as "7 ", and longer values go unchanged.
         if (tmp.equals("")) {
            callableStmt.setNull(3, java.sql.Types.CHAR);
         } else if (tmp.length() != 1) {
            callableStmt.setString(3, tmp);
         } else {
            callableStmt.setString(3, tmp + " ");
         }
         dtTmVolBlockCrtd = null;
         /* set timeout for SQL */
         callableStmt.setQueryTimeout
            (ServerProperty.getReference().getQueryTimeout(cabinetName));
         // getResultSet yields null when the first result is an update count rather than rows,
         // which the null check below allows for.
         callableStmt.execute();
         ResultSet rs = callableStmt.getResultSet();
         outputXMLBuf = new StringBuffer(500);
         outputXMLBuf.append(xmlGen.createOutputFile("NGOISGetDocForRemoteAccess"));
         // Get the row from the result set and form the o/p XML file
         if (rs != null) {
            if (rs.next()) {
               errCodeInDb = rs.getInt(1);
               outputXMLBuf.append(xmlGen.writeValueOf("Status",
                  String.valueOf(errCodeInDb)));
            }
         }
         // write the status message
         if (errCodeInDb != 0) {
            outputXMLBuf.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(errCodeInDb)));
         } else {
            // Short columns are widened to int, so the text is a plain decimal such as 12.
            outputXMLBuf.append(xmlGen.writeValueOf("RemoteSiteId",
               String.valueOf((int)rs.getShort(2))));
            // wasNull reports on the column read last, so it must stay right after each getString;
            // a NULL column gives an empty element instead of failing in trim.
            tmp = rs.getString(3);
            outputXMLBuf.append(xmlGen.writeValueOf("RemoteSiteAddress",
                  rs.wasNull() ? "" : tmp.trim()));
            outputXMLBuf.append(xmlGen.writeValueOf("RemotePortId",
                  String.valueOf((int)rs.getShort(4))));
            outputXMLBuf.append(xmlGen.writeValueOf("RemoteVolBlockId",
                  String.valueOf(rs.getInt(5))));
            tmp = rs.getString(6);
            outputXMLBuf.append(xmlGen.writeValueOf("RemoteVolBlockPath",
                  rs.wasNull() ? "" : tmp.trim()));
            outputXMLBuf.append(xmlGen.writeValueOf("DocumentOffset",
                  String.valueOf(rs.getInt(7))));
            outputXMLBuf.append(xmlGen.writeValueOf("DocumentSize",
                  String.valueOf(rs.getInt(8))));
            tmp = rs.getString(9);
            outputXMLBuf.append(xmlGen.writeValueOf("RemoteSiteName",
                  rs.wasNull() ? "" : tmp.trim()));
         }
         outputXMLBuf.append(xmlGen.closeOutputFile("NGOISGetDocForRemoteAccess"));
      } // end of try
      catch (SQLException e) {
         ErrorLogger.getError(e);
         errCode = -1003;
         errStr = e.getMessage();
      }
      catch (NumberFormatException nfe) {
         // A VolumeIndex of 40000, outside the short range, fails in parseShort and lands here
         // with no message text.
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
            // Closing the statement also closes its result set; a failure while closing is
            // swallowed so it cannot replace the code recorded above.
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
         // Throwing from finally, after the close, means the return below runs only when no catch
         // block recorded a code.
         if( errCode != 0 )
            throw new JTSException( errCode, errStr );
      }
      return outputXMLBuf.toString( );
   }
}
