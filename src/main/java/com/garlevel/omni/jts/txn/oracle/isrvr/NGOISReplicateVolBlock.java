/*
 * Runs a volume block replication request. execute binds five numeric request values, registers
 * fourteen outputs including a cursor, runs the stored procedure under the cabinet's timeout, and
 * writes the outputs as response XML. When the status is zero it reads the cursor, emits one
 * ReplicatedDoc element per row and counts the rows. The count fills both document count elements.
 * Failures are logged, the statement is closed, and a JTSException with a code replaces the
 * response.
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

public class NGOISReplicateVolBlock extends NGOServerInterface
{
    /**
     * Returns response XML in which the number of ReplicatedDoc elements always equals the
     * reported document counts.
     */
    public String execute
        (Connection con, XMLParser xmlParserObject, XMLGenerator xmlGeneratorObject) throws JTSException
    {
        // Local declarations
        int errCode = 0, queryTimeout, status, docCount = 0;
        String errDesc = null, cabinetName;
        StringBuffer outputXmlString = null;
        CallableStatement cstmt = null;

        try // start of try for exceptions
        {
          cabinetName = null;
          queryTimeout = 0;
          cabinetName = xmlParserObject.getValueOf("CabinetName");
          // The call has 19 placeholders: inputs 1 to 5, then outputs 6 to 19, with a cursor at 15
          // and the status at 16.
          cstmt = con.prepareCall("{call ISOraVolumePkg.DBReplicateVolBlock(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");

          // Non-numeric or out-of-range text raises NumberFormatException, giving code -1012; for
          // example "70000" does not fit a short.
          cstmt.setShort(1, Short.parseShort(xmlParserObject.getValueOf("VolumeIndex")));
          cstmt.setInt(2, Integer.parseInt(xmlParserObject.getValueOf("VolBlockIndex")));
          cstmt.setShort(3, Short.parseShort(xmlParserObject.getValueOf("ReplicationSite")));
          cstmt.setInt(4, Integer.parseInt(xmlParserObject.getValueOf("UserId")));
          cstmt.setShort(5, Short.parseShort(xmlParserObject.getValueOf("ProcessId")));
          cstmt.registerOutParameter(6, Types.CHAR);
          cstmt.registerOutParameter(7, Types.SMALLINT);
          cstmt.registerOutParameter(8, Types.CHAR);
          cstmt.registerOutParameter(9, Types.INTEGER);
          cstmt.registerOutParameter(10, Types.INTEGER);
          cstmt.registerOutParameter(11, Types.CHAR);
          cstmt.registerOutParameter(12, Types.CHAR);
          cstmt.registerOutParameter(13, Types.SMALLINT);
          cstmt.registerOutParameter(14, Types.SMALLINT);
          // OracleTypes.CURSOR marks this output as a REF CURSOR, which the Oracle driver returns
          // as a ResultSet through getObject.
          cstmt.registerOutParameter(15, oracle.jdbc.OracleTypes.CURSOR);
          cstmt.registerOutParameter(16, Types.INTEGER);
          cstmt.registerOutParameter(17, Types.INTEGER);
          cstmt.registerOutParameter(18, Types.SMALLINT);
          cstmt.registerOutParameter(19, Types.SMALLINT);

          // The per-cabinet timeout is in seconds, and zero means no limit.
          queryTimeout = ServerProperty.getReference().getQueryTimeout(cabinetName);
          cstmt.setQueryTimeout(queryTimeout);

          cstmt.execute();
          outputXmlString = new StringBuffer(500);
          outputXmlString.append(xmlGeneratorObject.createOutputFile("NGOISReplicateVolBlock"));

          // The status is at position 16. It is written first, and a non-zero value adds an Error
          // element with the message for that code.
          status = cstmt.getInt(16);
          outputXmlString.append(xmlGeneratorObject.writeValueOf("Status", String.valueOf(status)));
          if (status !=0)
            outputXmlString.append(xmlGeneratorObject.writeValueOf("Error", JTSDBError.getMessage(status)));
          // wasNull must follow its own getString directly, because it refers only to the last
          // read. NULL strings are written as null, except the replicate type, which becomes an
          // empty string.
          String volumeName = cstmt.getString(6);
          outputXmlString.append(xmlGeneratorObject.writeValueOf("VolumeName", cstmt.wasNull()?null:volumeName.trim()));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("VolBlockSize", String.valueOf(cstmt.getShort(7))));
          String repType = cstmt.getString(8);
          outputXmlString.append(xmlGeneratorObject.writeValueOf("ReplicateType", cstmt.wasNull()?"":repType.trim()));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("NewVolumeBlockId", String.valueOf(cstmt.getInt(9))));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("DocsReplicated", String.valueOf(cstmt.getInt(10))));
          String replicatePath = cstmt.getString(11);
          outputXmlString.append(xmlGeneratorObject.writeValueOf("ReplicatePath", cstmt.wasNull()?null:replicatePath.trim()));
          String replicateSiteAddress = cstmt.getString(12);
          outputXmlString.append(xmlGeneratorObject.writeValueOf("ReplicateSiteAddress", cstmt.wasNull()?null:replicateSiteAddress.trim()));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("ReplicatePortId", String.valueOf(cstmt.getShort(13))));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("HomeSite", String.valueOf(cstmt.getShort(14))));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("LockByUser", String.valueOf(cstmt.getInt(17))));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("ProcessId", String.valueOf(cstmt.getShort(18))));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("CreateVolBlock", String.valueOf(cstmt.getShort(19))));
          // The cursor is read only on success, so a failing status leaves docCount at 0 and
          // produces no ReplicatedDoc elements.
          if (status == 0)
          {
            ResultSet resultSet = (ResultSet)cstmt.getObject(15);
            if (resultSet != null)
            {
              // Each row adds one to docCount and one ReplicatedDoc element whose DocumentISIndex
              // is the row's first column. For example, three rows give three elements and a count
              // of 3.
              while (resultSet.next())
              {
                docCount++;
                // The wrapping tags are appended as literal text with newlines, not through the
                // generator.
                outputXmlString.append("<ReplicatedDoc>\n");
                outputXmlString.append(xmlGeneratorObject.writeValueOf("DocumentISIndex",
                                                                       String.valueOf(resultSet.getInt(1))));
                outputXmlString.append("</ReplicatedDoc>\n");
              }
              resultSet.close();
              resultSet = null;
            }
          }
          // Both elements carry the same row count, written after the ReplicatedDoc elements.
          outputXmlString.append(xmlGeneratorObject.writeValueOf("NoOfDocuments", String.valueOf(docCount)));
          outputXmlString.append(xmlGeneratorObject.writeValueOf("NoOfDocsToReplicate", String.valueOf(docCount)));
          outputXmlString.append(xmlGeneratorObject.closeOutputFile("NGOISReplicateVolBlock"));
        } // end of try for exceptions
      catch(SQLException sqlExp)
      {
        ErrorLogger.getError(sqlExp);
        // SQL failures, including failures while reading the cursor, become -1003 with the driver
        // message.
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
	// Only exceptions that the earlier catches did not match reach this -1000 case, with the
	// exception text as the description.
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
        // The statement is closed on every path before any rethrow, and a close failure is
        // swallowed so it does not mask the first error.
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
        // A non-zero code leaves through this throw, so the return below runs only after a
        // complete response.
        if(errCode != 0)
          throw new JTSException(errCode, errDesc);
      } // end of finally
      return(outputXmlString.toString());
  } // end of execute method
} // end of class
