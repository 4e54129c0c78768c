/*
 * Runs a whole-volume replication request. execute binds the volume and site values, registers
 * twelve outputs including a document count and a cursor, and runs the stored procedure under the
 * cabinet's timeout. It writes the results as response XML. It reads the cursor into ReplicatedDoc
 * elements only when the status is zero and the count is positive. Failures are logged, the
 * statement is closed, and a JTSException with a code is thrown instead of a response.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOISReplicateVolume extends NGOServerInterface
{
    /**
     * Returns the response XML. A non-zero status is reported inside the response rather than
     * thrown.
     */
    public String execute
        (Connection con, XMLParser xmlParserObject, XMLGenerator xmlGeneratorObject) throws JTSException
    {
        // Local declarations
        int errCode = 0, queryTimeout, status, noOfDocsToReplicate;
        String errDesc = null, cabinetName;
        StringBuffer outputXmlString = null;
        CallableStatement cstmt = null;

        try // start of try for exceptions
        {
          cabinetName = null;
          queryTimeout = 0;
          cabinetName = xmlParserObject.getValueOf("CabinetName");
          // The call has 14 placeholders: inputs 1 and 2, then outputs 3 to 14, with the document
          // count at 8, a cursor at 13 and the status at 14.
          cstmt = con.prepareCall("{call ISOraVolumePkg.DBReplicateVolume(?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");

          // Both inputs are parsed as shorts, so text outside -32768 to 32767 or non-numeric text
          // raises NumberFormatException and code -1012.
          cstmt.setShort(1, Short.parseShort(xmlParserObject.getValueOf("VolumeIndex")));
          cstmt.setShort(2, Short.parseShort(xmlParserObject.getValueOf("ReplicationSite")));
          cstmt.registerOutParameter(3, Types.CHAR);
          cstmt.registerOutParameter(4, Types.SMALLINT);
          cstmt.registerOutParameter(5, Types.CHAR);
          cstmt.registerOutParameter(6, Types.INTEGER);
          cstmt.registerOutParameter(7, Types.INTEGER);
          cstmt.registerOutParameter(8, Types.INTEGER);
          cstmt.registerOutParameter(9, Types.CHAR);
          cstmt.registerOutParameter(10, Types.CHAR);
          cstmt.registerOutParameter(11, Types.SMALLINT);
          cstmt.registerOutParameter(12, Types.SMALLINT);
          // The cursor output comes back from the Oracle driver as a ResultSet through getObject.
          cstmt.registerOutParameter(13, oracle.jdbc.OracleTypes.CURSOR);
          cstmt.registerOutParameter(14, Types.INTEGER);

          // The timeout is in seconds per cabinet, and zero leaves the call unbounded.
          queryTimeout = ServerProperty.getReference().getQueryTimeout(cabinetName);
          cstmt.setQueryTimeout(queryTimeout);

          cstmt.execute();
          outputXmlString = new StringBuffer(500);
          outputXmlString.append(xmlGeneratorObject.createOutputFile("NGOISReplicateVolume"));

          // The status from position 14 is written first. A non-zero value adds an Error element
          // and is still followed by all the other outputs.
          status = cstmt.getInt(14);
          outputXmlString.append(xmlGeneratorObject.writeValueOf("Status", String.valueOf(status)));
          if (status !=0)
            outputXmlString.append(xmlGeneratorObject.writeValueOf("Error", JTSDBError.getMessage(status)));
          // Each getString must be followed directly by wasNull, which reports only on the last
          // read. NULL becomes null, or an empty string for the replicate type, and other CHAR
          // values are trimmed.
          String volumeName = cstmt.getString(3);
          outputXmlString.append(xmlGeneratorObject.writeValueOf("VolumeName", cstmt.wasNull()?null:volumeName.trim()));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("VolBlockSize", String.valueOf(cstmt.getShort(4))));
          String repType = cstmt.getString(5);
          outputXmlString.append(xmlGeneratorObject.writeValueOf("ReplicateType", cstmt.wasNull()?"":repType.trim()));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("NewVolumeBlockId", String.valueOf(cstmt.getInt(6))));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("DocsReplicated", String.valueOf(cstmt.getInt(7))));
          // The procedure's count from position 8 fills both NoOfDocsToReplicate and
          // NoOfDocuments, so both elements carry the same value even when the cursor is not read.
          noOfDocsToReplicate = cstmt.getInt(8);
          outputXmlString.append(xmlGeneratorObject.writeValueOf("NoOfDocsToReplicate", String.valueOf(noOfDocsToReplicate)));
          String replicatePath = cstmt.getString(9);
          outputXmlString.append(xmlGeneratorObject.writeValueOf("ReplicatePath", cstmt.wasNull()?null:replicatePath.trim()));
          String replicateSiteAddress = cstmt.getString(10);
          outputXmlString.append(xmlGeneratorObject.writeValueOf("ReplicateSiteAddress", cstmt.wasNull()?null:replicateSiteAddress.trim()));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("ReplicatePortId", String.valueOf(cstmt.getShort(11))));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("HomeSite", String.valueOf(cstmt.getShort(12))));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("NoOfDocuments", String.valueOf(noOfDocsToReplicate)));
          // The cursor is opened only on success with a positive count. For example, status 0 with
          // count 0 writes no ReplicatedDoc elements.
          if ((status == 0) && (noOfDocsToReplicate > 0))
          {
            ResultSet resultSet = (ResultSet)cstmt.getObject(13);
            if (resultSet != null)
            {
              // One ReplicatedDoc element is written per cursor row, holding the row's first
              // column. The number of rows is not compared with the count written above.
              while (resultSet.next())
              {
                outputXmlString.append("<ReplicatedDoc>\n");
                outputXmlString.append(xmlGeneratorObject.writeValueOf("DocumentISIndex",
                                                                       String.valueOf(resultSet.getInt(1))));
                outputXmlString.append("</ReplicatedDoc>\n");
              }
              resultSet.close();
              resultSet = null;
            }
          }
          outputXmlString.append(xmlGeneratorObject.closeOutputFile("NGOISReplicateVolume"));
        } // end of try for exceptions
      catch(SQLException sqlExp)
      {
        ErrorLogger.getError(sqlExp);
        // SQL failures, including cursor reads, become -1003 with the driver message.
        errCode = -1003;
	errDesc = sqlExp.getMessage();
      } // end of catch(SQLException)
      catch(NumberFormatException numExp)
      {
        ErrorLogger.getError(numExp);
	// Parse failures carry -1012 and no description.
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
	// Only exceptions that the earlier catches did not match arrive here, with code -1000 and the
	// exception text.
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
        // The statement is closed before any rethrow on both paths, and a close failure is ignored
        // so the original error code is kept.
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
        // A non-zero code ends the method here, so the return below is reached only after a
        // complete response.
        if(errCode != 0)
          throw new JTSException(errCode, errDesc);
      } // end of finally
      return(outputXmlString.toString());
  } // end of execute method
} // end of class
