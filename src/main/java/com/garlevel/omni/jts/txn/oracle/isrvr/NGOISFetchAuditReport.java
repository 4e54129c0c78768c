/*
 * Produces an audit report for a volume and client site by calling
 * ISOraReportPkg.DBFetchAuditReport, optionally bounded by start and end dates, and converts the
 * returned cursor rows into Fragment elements. execute binds four inputs and registers a cursor
 * output and a status output. After the call it writes Status, reads the cursor only when the
 * status is 0, and ends the reply with a countFragment total. Errors are logged, given a numeric
 * code, and thrown as JTSException after the statement is closed in the finally block.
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

public class NGOISFetchAuditReport extends NGOServerInterface
{

    public String execute(Connection con, XMLParser xmlParserObject, XMLGenerator xmlGenObject)
        throws JTSException
    {
        int errCode = 0;
        String errDescription = null;
        StringBuffer xmlOutputBuffer = null;
        CallableStatement stmt = null;
        try
        {
            int status = 0;
            int rowCount = 0;
            int errOccured = 0;
            ResultSet resultList = null;
            String cabinetName = xmlParserObject.getValueOf("CabinetName");
            stmt=con.prepareCall("{call ISOraReportPkg.DBFetchAuditReport(?,?,?,?,?,?)}");
            // VolumeIndex and ClientSite are parsed as shorts. An out-of-range or non-numeric
            // value gives NumberFormatException, reported as -1012.
            stmt.setShort(1,Short.parseShort(xmlParserObject.getValueOf("VolumeIndex")));
            stmt.setShort(2,Short.parseShort(xmlParserObject.getValueOf("ClientSite")));
            String temp = xmlParserObject.getValueOf("StartDate");
            // An empty StartDate is sent as SQL NULL rather than an empty string, so the procedure
            // can treat that bound as absent. A null value from the parser would throw
            // NullPointerException at equals and be reported as -1001.
            if(temp.equals(""))
                stmt.setNull(3,java.sql.Types.CHAR);
            else
                stmt.setString(3,temp);
            temp = xmlParserObject.getValueOf("EndDate");
            // EndDate follows the same rule: "" becomes NULL, and any other text is passed through
            // unparsed.
            if(temp.equals(""))
                stmt.setNull(4,java.sql.Types.CHAR);
            else
                stmt.setString(4,temp);
            // Parameter 5 is an Oracle REF CURSOR, which is fetched below with getObject and cast
            // to ResultSet.
            stmt.registerOutParameter(5,oracle.jdbc.OracleTypes.CURSOR);
            stmt.registerOutParameter(6,java.sql.Types.INTEGER);
            resultList = null;
            stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
            stmt.execute();
            xmlOutputBuffer = new StringBuffer(500);
            xmlOutputBuffer.append(xmlGenObject.createOutputFile("NGOISFetchAuditReport"));
            // The status comes from parameter 6. An Error element is added only for a non-zero
            // status, and in that case the cursor is never opened.
            status = stmt.getInt(6);
            xmlOutputBuffer.append(xmlGenObject.writeValueOf("Status",String.valueOf(status)));
            if(status != 0)
                xmlOutputBuffer.append(xmlGenObject.writeValueOf("Error",JTSDBError.getMessage(status)));
            if(status == 0)
            {
                resultList = (ResultSet)stmt.getObject(5);
                xmlOutputBuffer.append("\n");
                if(resultList != null)
                {
                    // The loop's update clause appends the closing tag after each row body. For
                    // example, three rows produce three complete <Fragment>...</Fragment> blocks
                    // and leave rowCount at 3.
                    for(; resultList.next(); xmlOutputBuffer.append("</Fragment>\n"))
                    {
                        xmlOutputBuffer.append("<Fragment>\n");
                        // Cursor columns are read by position: 1 and 2 as shorts, 3 and 5 as ints,
                        // 4 and 6 as strings. The procedure's select list must keep this order.
                        xmlOutputBuffer.append(xmlGenObject.writeValueOf("VolumeId",String.valueOf(resultList.getShort(1))));
                        xmlOutputBuffer.append(xmlGenObject.writeValueOf("SiteId",String.valueOf(resultList.getShort(2))));
                        xmlOutputBuffer.append(xmlGenObject.writeValueOf("AvBlocks",String.valueOf(resultList.getInt(3))));
                        xmlOutputBuffer.append(xmlGenObject.writeValueOf("FreeSpace",resultList.getString(4)));
                        xmlOutputBuffer.append(xmlGenObject.writeValueOf("CompBlocks",String.valueOf(resultList.getInt(5))));
                        xmlOutputBuffer.append(xmlGenObject.writeValueOf("FreedSpace",resultList.getString(6)));
                        rowCount++;
                    }

                    // The cursor is closed here only when every row has been read. If an exception
                    // is thrown mid-loop, only the statement is closed in the finally block.
                    resultList.close();
                }
            }
            // countFragment is always written. It is 0 when the status is non-zero, when the
            // cursor is null, or when no rows are returned.
            xmlOutputBuffer.append(xmlGenObject.writeValueOf("countFragment",String.valueOf(rowCount)));
            xmlOutputBuffer.append(xmlGenObject.closeOutputFile("NGOISFetchAuditReport"));
        }
        catch(SQLException se)
        {
            ErrorLogger.getError(se);
            errCode = -1003;
            errDescription = se.getMessage();
        }
        catch(NumberFormatException ne)
        {
            ErrorLogger.getError(ne);
            errCode = -1012;
        }
        catch(NullPointerException ne)
        {
            ErrorLogger.getError(ne);
            errCode = -1001;
        }
        catch(Exception e)
        {
            ErrorLogger.getError(e);
            errCode = -1000;
            errDescription = e.toString();
        }
        catch(Error e)
        {
            ErrorLogger.getError(e);
            errCode = -1000;
            errDescription = e.toString();
        }
        finally
        {
            try
            {
                if(stmt != null)
                    stmt.close();
                {
                    stmt = null;
                }
            }
            catch(SQLException se1) { }
            // The error code is thrown after the close, so on failure the null buffer is never
            // dereferenced by the return.
            if(errCode != 0)
                throw new JTSException(errCode,errDescription);
        }
        return xmlOutputBuffer.toString();
    }
}
