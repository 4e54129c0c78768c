/*
 * Returns a page of volume blocks for one volume and client site by calling the DBGetVolBlocksList
 * database function, with optional paging, date range and sort order. The function yields a cursor
 * name. The first row fetched from that cursor holds a status, a fetched count, a total count and
 * the name of a second cursor whose rows are the blocks. Each block row becomes a Fragment with
 * Id, Path, SpaceFragment and CurrentOffset inside an envelope named NGOISGetVolBlockList. A zero
 * status leads to a commit and any other status to a rollback, while exceptions are mapped to
 * codes and rethrown as JTSException once both statements are closed.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGOISGetVolBlocksList extends NGOServerInterface
{

    public String execute(Connection con, XMLParser objParser,
        XMLGenerator xmlGen) throws JTSException
    {

        PreparedStatement stmt = null;
        Statement stmt2 = null;

        int outputCode = 0;
        int dbMainCode = 0;

        String dbMsgBuff = null;

        StringBuffer outputBuf = null;

        try
        {
            String startDate;
            String endDate;
            short sortOrder;
            int startIndex;
            int noOfRecordsToFetch;
            String strOutput;
            String startIndexValue;
            String noOfRecordsValue;

            objParser.getValueOf("CabinetName");

            dbMainCode = 0;

            // Auto-commit is turned off because the returned refcursors live only inside the open
            // transaction in which the FETCH statements run.
            con.setAutoCommit(false);

            stmt = con.prepareStatement(
                "Select DBGetVolBlocksList (?,?,?,?,?,?,?)");

            // VolumeIndex and ClientSite are required shorts; empty or non-numeric text ends in
            // code -1012.
            stmt.setShort(1, Short.parseShort(objParser.getValueOf("VolumeIndex")));
            stmt.setShort(2, Short.parseShort(objParser.getValueOf("ClientSite")));

            startIndexValue = objParser.getValueOf("StartIndex");

            // StartIndex is optional: empty, 0 or negative all bind NULL, so a StartIndex of 0
            // behaves like a missing one, while 5 binds 5.
            if (startIndexValue.equals(""))
                stmt.setNull(5, Types.INTEGER);
            else
            {
                startIndex = Integer.parseInt(objParser.getValueOf("StartIndex"));
                if(startIndex > 0)
                    stmt.setInt(5, startIndex);
                else
                    stmt.setNull(5, Types.INTEGER);

            }

            noOfRecordsValue = objParser.getValueOf("NoOfRecordsToFetch");

            // NoOfRecordsToFetch is optional and, when given, is capped at
            // DatabaseTransactionServer.batchSize; with a batchSize of 100, 250 binds 100, 30
            // binds 30 and 0 binds NULL.
            if (noOfRecordsValue.equals(""))
                stmt.setNull(6, Types.INTEGER);
            else
            {
                noOfRecordsToFetch = Integer.parseInt(objParser.getValueOf("NoOfRecordsToFetch"));
                noOfRecordsToFetch =
                    noOfRecordsToFetch < DatabaseTransactionServer.batchSize ?
                    noOfRecordsToFetch :
                    DatabaseTransactionServer.batchSize;
                if(noOfRecordsToFetch > 0)
                    stmt.setInt(6, noOfRecordsToFetch);
                else
                    stmt.setNull(6, Types.INTEGER);
            }

            strOutput = objParser.getValueOf("StartDate");

            // Dates are bound as text when present and as NULL when empty; SortOrder below follows
            // the same rule but is bound as a short.
            if (strOutput.equals(""))
                stmt.setNull(3, Types.CHAR);
            else
            {
                startDate = strOutput;
                stmt.setString(3, startDate);
            }
            strOutput = objParser.getValueOf("EndDate");

            if (strOutput.equals(""))
                stmt.setNull(4, Types.CHAR);
            else
            {
                endDate = strOutput;
                stmt.setString(4, endDate);
            }

            strOutput = objParser.getValueOf("SortOrder");

            if (strOutput.equals(""))
                stmt.setNull(7, Types.INTEGER);
            else
            {
                sortOrder = Short.parseShort(strOutput);
                stmt.setShort(7, sortOrder);
            }

            stmt.execute();
            outputBuf = new StringBuffer(500);

            outputBuf.append(xmlGen.createOutputFile(
                "NGOISGetVolBlockList"));

	        outputCode = 0;
            ResultSet rs = stmt.getResultSet();

            // The cursor name is double-quoted in FETCH ALL IN so PostgreSQL uses it exactly as
            // returned, without folding its case.
            if(rs != null && rs.next())
            {
                stmt2 = con.createStatement();
                ResultSet rs2 = stmt2.executeQuery("FETCH ALL IN  \"" +
                    rs.getString(1).trim() + "\"");
                // The first cursor row carries the status in column 1; a nonzero status writes
                // only Status and Error and leads to a rollback.
                rs2.next();

                outputCode = Integer.parseInt(rs2.getString(1).trim());
                outputBuf.append(xmlGen.writeValueOf("Status", String
                    .valueOf(outputCode)));

                if (outputCode != 0)
                    outputBuf.append(xmlGen.writeValueOf("Error", JTSDBError
                        .getMessage(outputCode)));
                else
                {
		                    int noOfRecordsFetched = Integer.parseInt(rs2.
                        getString(2).trim());
                    // The page counts are written only when the request supplied both StartIndex
                    // and NoOfRecordsToFetch, even if either was then bound as NULL; otherwise
                    // column 3 is not parsed at all.
                    if (!startIndexValue.equals("") &&
                        !noOfRecordsValue.equals(""))
                    {
                        outputBuf.append(xmlGen.writeValueOf("NoOfRecordsFetched",
                            String.valueOf(noOfRecordsFetched)));
                        int totalNoOfRecords = Integer.parseInt(rs2.getString(3).
							trim());
                        outputBuf.append(xmlGen.writeValueOf("TotalNoOfRecords", String
                            .valueOf(totalNoOfRecords)));
                    }

                    // Column 4 names the cursor with the block rows, which hold id, path, space
                    // fragment and current offset in that order.
                    ResultSet rs3 = stmt2.executeQuery("FETCH ALL IN  \"" + rs2.
                        getString(4).trim() + "\"");

                    while(rs3.next())
                    {
                       outputBuf.append("\n<Fragment>\n");
                       outputBuf.append(xmlGen.writeValueOf("Id", String
                           .valueOf(rs3.getInt(1))));
                       outputBuf.append(xmlGen.writeValueOf("Path", rs3.getString(2)));
                       outputBuf.append(xmlGen.writeValueOf("SpaceFragment", String
                            .valueOf(rs3.getInt(3))));
                       outputBuf.append(xmlGen.writeValueOf("CurrentOffset", String
                            .valueOf(rs3.getInt(4))));
                       outputBuf.append("\n</Fragment>");

                    }
                    outputBuf.append("\n");
		            // NoOfBlocks is the fetched count from column 2 and is written on every zero
		            // status, even when the page counts above are left out.
		            outputBuf.append(xmlGen.writeValueOf("NoOfBlocks", String.valueOf(noOfRecordsFetched)));
                    rs3.close();
                }

                if(stmt2 != null)
                {
                    stmt2.close();
                    stmt2 = null;
                }
                rs2.close();
            }
            outputBuf.append("\n");
            outputBuf.append(xmlGen.closeOutputFile(
                "NGOISGetVolBlockList"));


            if(rs != null)
            {
                rs.close();
                rs = null;
            }

            // A nonzero status still returns the XML reply; only the transaction is rolled back.
            if(outputCode == 0)
                con.commit();
            else
                con.rollback();
        }
        catch (SQLException e)
        {
            ErrorLogger.getError(e);
            // SQLException gives -1003 with the driver message; NumberFormatException gives -1012
            // and NullPointerException gives -1001, both with no message; anything else gives
            // -1000 with its toString.
            dbMainCode = -1003;
            dbMsgBuff = e.getMessage();
        }
        catch (NumberFormatException e)
        {
            ErrorLogger.getError(e);
            dbMainCode = -1012;
        }
        catch (NullPointerException e)
        {
            ErrorLogger.getError(e);
            dbMainCode = -1001;
        }
        catch (Exception e)
        {
            ErrorLogger.getError(e);
            dbMainCode = -1000;
            dbMsgBuff = e.toString();
        }
        catch (Error e)
        {
            ErrorLogger.getError(e);
            dbMainCode = -1000;
            dbMsgBuff = e.toString();
        }
        finally
        {
            // Close errors are ignored so that the failure code set earlier is the one that gets
            // thrown.
            try
            {
                if (stmt2 != null)
                {
                    stmt2.close();
                    stmt2 = null;
                }
                if (stmt != null)
                {
                    stmt.close();
                    stmt = null;
                }
            }
            catch (SQLException e)
            {
            }
            // For any caught failure the transaction is rolled back, ignoring rollback errors,
            // before JTSException carries the code and message to the caller.
            if (dbMainCode != 0)
            {
                try
                {
                    con.rollback();
                }
                catch (SQLException e)
                {
                }
                throw new JTSException(dbMainCode, dbMsgBuff);
            }
        }

        return outputBuf.toString();
    }
}
