/*
 * Lists the volume blocks of one volume and client site for compaction, paged and filtered, by
 * calling the DBGetVolBlockListForCompaction database function and formatting its cursors as XML.
 * The function returns the name of a PostgreSQL cursor. Fetching that cursor gives one row of
 * status, fetched count, total count and the name of a second cursor whose rows are the blocks.
 * Each block becomes a Fragment element with id, path, space fragment and current offset. The
 * transaction is committed when the status is zero and rolled back otherwise, and any exception is
 * mapped to a code and rethrown as JTSException after the statements are closed.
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

public class NGOISGetVolBlockListForCompaction extends NGOServerInterface
{

    public String execute(Connection con, XMLParser objParser,
        XMLGenerator xmlGen) throws JTSException
    {

        PreparedStatement stmt = null;
        Statement stmt2 = null;

        int dbMainCode = 0;
        String dbMsgBuff = null;
        StringBuffer outputBuf = null;
        int outputCode = 0;

        try
        {
            String startDate;
            String endDate;
            String strOutput;
            int noOfRecordsToFetch;

            objParser.getValueOf("CabinetName");

            dbMainCode = 0;
            // Auto-commit must be off because the refcursors the function returns stay open only
            // until the transaction ends; with auto-commit on, the later FETCH statements would
            // find no cursor.
            con.setAutoCommit(false);

            stmt = con.prepareStatement(
                "Select DBGetVolBlockListForCompaction (?,?,?,?,?,?,?,?)");

            // VolumeIndex, ClientSite and StartIndex are required here: empty or non-numeric text
            // throws NumberFormatException and ends in code -1012.
            stmt.setShort(1, Short.parseShort(objParser.getValueOf("VolumeIndex")));
            stmt.setShort(2, Short.parseShort(objParser.getValueOf("ClientSite")));
            stmt.setInt(5,
                Integer.parseInt(objParser.getValueOf("StartIndex")));

            noOfRecordsToFetch = Integer.parseInt(objParser.getValueOf(
                    "NoOfRecordsToFetch"));

            // The page size is capped at DatabaseTransactionServer.batchSize; with a batchSize of
            // 100, a request of 250 binds 100 and 40 binds 40, while 0 or a negative count binds
            // NULL.
            noOfRecordsToFetch =
                noOfRecordsToFetch < DatabaseTransactionServer.batchSize ?
                noOfRecordsToFetch :
                DatabaseTransactionServer.batchSize;

            if(noOfRecordsToFetch > 0)
                stmt.setInt(6, noOfRecordsToFetch);
            else
                stmt.setNull(6, Types.INTEGER);

            startDate = objParser.getValueOf("StartDate");

            // Empty date strings are bound as NULL; non-empty ones are passed to the function as
            // text without being parsed here.
            if (startDate.equals(""))
                stmt.setNull(3, Types.CHAR);
            else
                stmt.setString(3, startDate);

            endDate = objParser.getValueOf("EndDate");

            if (endDate.equals(""))
                stmt.setNull(4, Types.CHAR);
            else
                stmt.setString(4, endDate);

            strOutput = objParser.getValueOf("SortOrder");
            // SortOrder is optional, bound as NULL when empty and otherwise parsed as a short;
            // OrderType has no empty case and is bound trimmed.
            if(strOutput.equals(""))
                stmt.setNull(7, Types.INTEGER);
            else
                stmt.setShort(7, Short.parseShort(strOutput));

            stmt.setString(8, objParser.getValueOf("OrderType").trim());

            stmt.execute();

            outputBuf = new StringBuffer(500);

            outputBuf.append(xmlGen.createOutputFile(
                "NGOISGetVolBlockListForCompaction"));

            ResultSet rs = stmt.getResultSet();
            outputCode = 0;

            // The single result column is a cursor name, double-quoted in FETCH ALL IN so
            // PostgreSQL uses it exactly as returned, without folding its case.
            if(rs != null && rs.next())
            {
                stmt2 = con.createStatement();
                ResultSet rs2 = stmt2.executeQuery("FETCH ALL IN  \"" +
                    rs.getString(1).trim() + "\"");
                rs2.next();

                // Column 1 of the cursor row is the status; a nonzero value writes only Status and
                // Error and later leads to a rollback.
                outputCode = Integer.parseInt(rs2.getString(1).trim());
                outputBuf.append(xmlGen.writeValueOf("Status", String
                        .valueOf(outputCode)));

                if (outputCode != 0)
                    outputBuf.append(xmlGen.writeValueOf("Error",
                            JTSDBError.getMessage(outputCode)));
                else
                {
                    // Columns 2 and 3 are reported as NoOfRecordsFetched and TotalNoOfRecords, and
                    // column 4 names the cursor holding the block rows.
                    int noOfRecordsFetched = Integer.parseInt(rs2.
                        getString(2).trim());
                    int totalNoOfRecords = Integer.parseInt(rs2.getString(3).
                        trim());

                    ResultSet rs3 = stmt2.executeQuery("FETCH ALL IN  \"" +
                        rs2.getString(4).trim() + "\"");

                    while(rs3.next())
                    {
                       // Each block's id and path are written twice, under VolBlockId and Id and
                       // under VolBlockPath and Path.
                       outputBuf.append("\n<Fragment>\n");
                       int id = rs3.getInt(1);
                       outputBuf.append(xmlGen.writeValueOf("VolBlockId", String
                           .valueOf(id)));
                       outputBuf.append(xmlGen.writeValueOf("Id", String
                           .valueOf(id)));

                       String path = rs3.getString(2);
                       outputBuf.append(xmlGen.writeValueOf("VolBlockPath", path));
                       outputBuf.append(xmlGen.writeValueOf("Path", path));

                       outputBuf.append(xmlGen.writeValueOf("SpaceFragment", String
                            .valueOf(rs3.getInt(3))));

                       outputBuf.append(xmlGen.writeValueOf("CurrentOffset", String
                            .valueOf(rs3.getInt(4))));
                       outputBuf.append("\n</Fragment>");

                    }
                    outputBuf.append("\n");
                    outputBuf.append(xmlGen.writeValueOf("NoOfRecordsFetched",
                        String.valueOf(noOfRecordsFetched)));
                    outputBuf.append(xmlGen.writeValueOf("TotalNoOfRecords",
                        String.valueOf(totalNoOfRecords)));
                    // NoOfBlocks repeats the fetched count from the status row, not a count of the
                    // Fragment elements appended above.
                    outputBuf.append(xmlGen.writeValueOf("NoOfBlocks", String.
                        valueOf(noOfRecordsFetched)));

                    rs3.close();
                }
                rs2.close();

                if(stmt2 != null)
                {
                    stmt2.close();
                    stmt2 = null;
                }
            }

            if(rs != null)
            {
                rs.close();
                rs = null;
            }

            outputBuf.append("\n");
            outputBuf.append(xmlGen.closeOutputFile(
                "NGOISGetVolBlockListForCompaction"));

            // A nonzero status still returns the XML reply rather than throwing; only the
            // transaction is rolled back.
            if(outputCode == 0)
                con.commit();
            else
                con.rollback();
        }
        catch (SQLException e)
        {
            ErrorLogger.getError(e);
            // No rollback happens in the catch blocks; the finally block performs it for every
            // nonzero code.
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
            // Close errors are swallowed so that the dbMainCode set in a catch block is what gets
            // reported.
            try
            {
                if (stmt2 != null)
                {
                    stmt2.close();
                    stmt2 = null;
                }
            }
            catch (SQLException e)
            {
            }
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                    stmt = null;
                }
            }
            catch (SQLException e)
            {
            }
            // On failure the transaction is rolled back, ignoring any rollback error, before the
            // exception is thrown.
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
