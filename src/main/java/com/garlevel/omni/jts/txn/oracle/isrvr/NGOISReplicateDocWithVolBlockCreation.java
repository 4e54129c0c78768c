/*
 * Runs a document replication request against the database. execute reads the cabinet name and
 * seven numeric values from the request XML and binds those values as the first seven parameters
 * of a stored procedure call. It registers fourteen output parameters and runs the call under a
 * per-cabinet query timeout. It then writes the procedure's status and outputs as response XML,
 * adding an Error element when the status is non-zero. An exception or Error is logged and, once
 * the statement is closed, rethrown as a JTSException carrying a numeric code, so the caller gets
 * either the complete response or an exception.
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

/**
 * The class has no fields, so all state for a request lives in the locals of execute.
 */
public class NGOISReplicateDocWithVolBlockCreation extends NGOServerInterface
{
    /**
     * A non-zero procedure status is returned as an ordinary response. Only driver, parsing and
     * runtime failures come back as a thrown JTSException.
     */
    public String execute
        (Connection con, XMLParser xmlParserObject, XMLGenerator xmlGeneratorObject) throws JTSException
    {
        // Local declarations
        int errCode = 0, queryTimeout, status;
        String errDesc = null, cabinetName;
        StringBuffer outputXmlString = null;
        CallableStatement cstmt = null;

        try // start of try for exceptions
        {
          cabinetName = null;
          queryTimeout = 0;
          cabinetName = xmlParserObject.getValueOf("CabinetName");
          // The call has 21 placeholders: positions 1 to 7 are inputs and 8 to 21 are outputs. The
          // indexes used by the setters, registerOutParameter and the getters below must stay in
          // step with the procedure's parameter list.
          cstmt = con.prepareCall("{call ISOraDocPkg.DBRepDocWithVolBlockCreation(?,?,?,?,?,?,?,?,?,?,?,?,?," +
                                  "?,?,?,?,?,?,?,?)}");

          // Each parse throws NumberFormatException for text that is not a whole number or is out
          // of range for the target type. For example, "40000" overflows a short, and the request
          // ends with error code -1012.
          cstmt.setShort(1, Short.parseShort(xmlParserObject.getValueOf("VolumeIndex")));
          cstmt.setInt(2, Integer.parseInt(xmlParserObject.getValueOf("DocumentIndex")));
          cstmt.setShort(3, Short.parseShort(xmlParserObject.getValueOf("ReplicationSite")));
          cstmt.setInt(4, Integer.parseInt(xmlParserObject.getValueOf("VolBlockId")));
          cstmt.setShort(5, Short.parseShort(xmlParserObject.getValueOf("CheckLock")));
          cstmt.setInt(6, Integer.parseInt(xmlParserObject.getValueOf("UserId")));
          cstmt.setShort(7, Short.parseShort(xmlParserObject.getValueOf("ProcessId")));
          cstmt.registerOutParameter(8, Types.INTEGER);
          cstmt.registerOutParameter(9, Types.CHAR);
          cstmt.registerOutParameter(10, Types.INTEGER);
          cstmt.registerOutParameter(11, Types.INTEGER);
          cstmt.registerOutParameter(12, Types.CHAR);
          cstmt.registerOutParameter(13, Types.CHAR);
          cstmt.registerOutParameter(14, Types.SMALLINT);
          cstmt.registerOutParameter(15, Types.CHAR);
          cstmt.registerOutParameter(16, Types.SMALLINT);
          cstmt.registerOutParameter(17, Types.CHAR);
          cstmt.registerOutParameter(18, Types.CHAR);
          cstmt.registerOutParameter(19, Types.INTEGER);
          cstmt.registerOutParameter(20, Types.INTEGER);
          cstmt.registerOutParameter(21, Types.SMALLINT);

          // The timeout is looked up for the requested cabinet. Under JDBC it is measured in
          // seconds, and zero means no limit.
          queryTimeout = ServerProperty.getReference().getQueryTimeout(cabinetName);
          cstmt.setQueryTimeout(queryTimeout);

          cstmt.execute();
          outputXmlString = new StringBuffer(500);
          // The opening element is written here and closed by closeOutputFile at the end, so every
          // value element must be appended between the two.
          outputXmlString.append(xmlGeneratorObject.createOutputFile("NGOISReplicateDocWithVolBlockCreation"));

          // The status comes from position 19 and is written first. A non-zero value still
          // produces every output element, preceded by an Error element that holds the message for
          // that code.
          status = cstmt.getInt(19);
          outputXmlString.append(xmlGeneratorObject.writeValueOf("Status", String.valueOf(status)));
          if (status !=0)
            outputXmlString.append(xmlGeneratorObject.writeValueOf("Error", JTSDBError.getMessage(status)));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("VolBlockIndex", String.valueOf(cstmt.getInt(8))));
          // wasNull reports on the most recent get call, so each string read must be followed
          // directly by its own wasNull check. A SQL NULL is passed on as null, and a present CHAR
          // value is trimmed of its fixed-width padding.
          String volBlockPath = cstmt.getString(9);
          outputXmlString.append(xmlGeneratorObject.writeValueOf("VolBlockPath", cstmt.wasNull()?null:volBlockPath.trim()));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("DocumentOffset", String.valueOf(cstmt.getInt(10))));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("DocumentSize", String.valueOf(cstmt.getInt(11))));
          String docFlag = cstmt.getString(12);
          outputXmlString.append(xmlGeneratorObject.writeValueOf("DocumentFlag", cstmt.wasNull()?null:docFlag.trim()));
          String replicateSiteAddress = cstmt.getString(13);
          outputXmlString.append(xmlGeneratorObject.writeValueOf("ReplicateSiteAddress", cstmt.wasNull()?null:replicateSiteAddress.trim()));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("ReplicatePortId", String.valueOf(cstmt.getShort(14))));
          String volumeName = cstmt.getString(15);
          outputXmlString.append(xmlGeneratorObject.writeValueOf("VolumeName", cstmt.wasNull()?null:volumeName.trim()));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("VolBlockSize", String.valueOf(cstmt.getShort(16))));
          String replicateType = cstmt.getString(17);
          // Unlike the other string outputs, a NULL replicate type is written as an empty string
          // rather than null.
          outputXmlString.append(xmlGeneratorObject.writeValueOf("ReplicateType", cstmt.wasNull()?"":replicateType.trim()));
          String userIndex = cstmt.getString(18);
          outputXmlString.append(xmlGeneratorObject.writeValueOf("UserIndex", cstmt.wasNull()?null:userIndex.trim()));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("LockByUser", String.valueOf(cstmt.getInt(20))));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("ProcessId", String.valueOf(cstmt.getShort(21))));
          outputXmlString.append(xmlGeneratorObject.closeOutputFile("NGOISReplicateDocWithVolBlockCreation"));
        } // end of try for exceptions
      catch(SQLException sqlExp)
      {
        // Driver failures map to -1003 and keep the driver message as the description.
        ErrorLogger.getError(sqlExp);
        errCode = -1003;
	errDesc = sqlExp.getMessage();
      } // end of catch(SQLException)
      catch(NumberFormatException numExp)
      {
        ErrorLogger.getError(numExp);
	// Parse failures map to -1012 with no description, so the JTSException is built with a null
	// message.
	errCode = -1012;
      } // end of catch(NumberFormatException numExp)
      catch(NullPointerException npExp)
      {
        ErrorLogger.getError(npExp);
	errCode = -1001;
      } // end of catch(NullPointerException)
      catch(Exception exp)
      {
	ErrorLogger.getError(exp);
	// This catch sits after the specific catches, so it receives only the exceptions they did not
	// match. The code is -1000 and the exception text is the description.
	errCode = -1000;
	errDesc = exp.toString();
      } // end of catch(Exception)
      catch(Error err)
      {
	ErrorLogger.getError(err);
	errCode = -1000;
	errDesc = err.toString();
      }	// end of catch(Error err)
      finally
      {
        // The statement is closed on both the success path and the failure path, before any
        // rethrow. A failure while closing is dropped so it cannot replace the original error.
        try
        {
          // to close statement
          if( cstmt != null )
          {
            cstmt.close();
            cstmt = null;
          }
        }
        catch(SQLException ignored){}
        // The throw ends the method, so the return below runs only when no catch ran, and in that
        // case outputXmlString has been fully built.
        if(errCode != 0)
          throw new JTSException(errCode, errDesc);
      } // end of finally
      return(outputXmlString.toString());
  } // end of execute method
} // end of class
