/*
 * Lists the ids of volume blocks for replication by calling the DBGetVolBlockListForReplication
 * database function. Volume index, home site and replica site are each optional. The function
 * returns a cursor name; that cursor's first row holds a status and the name of a second cursor
 * whose rows carry the block ids. Each id becomes a VolBlock element inside VolBlocks, followed by
 * a NoOfBlocks count of the rows read. The transaction is committed only when a zero status was
 * read, and failures are logged, mapped to a code and rethrown as JTSException after cleanup.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGOISGetVolBlockListForReplication extends NGOServerInterface
{

    public String execute(Connection con, XMLParser objParser,
        XMLGenerator xmlGen) throws JTSException
    {

        int dbMainCode = 0;
        String dbMsgBuff = null;
        StringBuffer outputBuf = null;
        PreparedStatement stmt = null;
        Statement stmt2 = null;
        // Counts the VolBlock elements written, so NoOfBlocks is 0 whenever no block rows are
        // read.
        int counter = 0;

        try
        {

            int volumeIndex;
            int homeSite;
            int replicaSite;
            String strOutput;

            objParser.getValueOf("CabinetName");

            // Auto-commit is off so the returned cursors stay open for the FETCH and CLOSE
            // statements issued through the second statement.
            con.setAutoCommit(false);

            stmt = con.prepareStatement(
                "select DBGetVolBlockListForReplication(?,?,?)");

            strOutput = objParser.getValueOf("VolumeIndex");

            // Each of the three filters is bound as NULL when empty; non-empty text must parse as
            // an int, or the call ends with code -1012.
            if (strOutput.equals(""))
                stmt.setNull(1, Types.INTEGER);
            else
            {
                volumeIndex = Integer.parseInt(strOutput);
                stmt.setInt(1, volumeIndex);
            }

            strOutput = objParser.getValueOf("HomeSite");

            if (strOutput.equals(""))
                stmt.setNull(2, Types.INTEGER);
            else
            {
                homeSite = Integer.parseInt(strOutput);
                stmt.setInt(2, homeSite);
            }

            strOutput = objParser.getValueOf("ReplicaSite");

            if (strOutput.equals(""))
                stmt.setNull(3, Types.INTEGER);
            else
            {
                replicaSite = Integer.parseInt(strOutput);
                stmt.setInt(3, replicaSite);
            }

            stmt.execute();
            // Status returned by the database; -1 until a status row is read
            int statusCode = -1;

            outputBuf = new StringBuffer(500);
            outputBuf.append(xmlGen.
                createOutputFile("NGOISGetVolBlockListForReplication"));

            // A plain Statement runs the cursor commands because the cursor names are built into
            // the SQL text rather than bound as parameters.
            stmt2 = con.createStatement();

            ResultSet rs = stmt.getResultSet();
            ResultSet rs1 = null;

            if(rs != null && rs.next())
            {
                rs1 = stmt2.executeQuery("FETCH ALL IN  \"" + rs.getString(1).
                    trim() +
                    "\"");

                // If the cursor has no row, or its first column is empty, statusCode stays -1: no
                // Status is written, NoOfBlocks is 0 and the transaction is rolled back.
                if (rs1 != null && rs1.next())
                {
                    strOutput = rs1.getString(1);

                    if (!strOutput.equals(""))
                    {
		                // Example: the text " 0" trims to status 0 and the block list follows; any
		                // other value writes Status and Error only.
		                statusCode = Integer.parseInt(strOutput.trim());
                        outputBuf.append(xmlGen.writeValueOf("Status", String
                            .valueOf(statusCode)));

                        if (statusCode != 0)
                           outputBuf.append(xmlGen.writeValueOf("Error",
                               JTSDBError.getMessage(statusCode)));
                        else
                        {
                            ResultSet rs2 = stmt2.executeQuery("FETCH ALL IN  \"" +
                                rs1.getString(2).trim() + "\"");

                            outputBuf.append("<VolBlocks>\n");

                            while (rs2 != null && rs2.next())
                            {
                                counter++;
                                outputBuf.append("<VolBlock>\n");
                                outputBuf.append(xmlGen.
                                    writeValueOf("Id", String.valueOf(rs2. getInt(1))));
                                outputBuf.append("</VolBlock>\n");
                            }
                            outputBuf.append("</VolBlocks>\n");
                            rs2.close();
                        }
                        rs1.close();
                        // The outer cursor is closed by name after its row is read, for zero and
                        // nonzero status alike.
                        stmt2.execute("CLOSE \"" + rs.getString(1).trim() + "\"");
                   }
                }
            }
            outputBuf.append(xmlGen.writeValueOf("NoOfBlocks", String.valueOf(counter)));
            outputBuf.append(xmlGen.closeOutputFile(
                "NGOISGetVolBlockListForReplication"));

            if(statusCode == 0)
                con.commit();
            else
                con.rollback();

            if(rs != null)
            {
                rs.close();
                rs = null;
            }
        }
        catch (SQLException e)
        {
            ErrorLogger.getError(e);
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
            // A failure while closing the statements is handled like any other error: it sets code
            // -1000 and causes the exception below, even after a successful commit.
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                    stmt = null;
                }
                if (stmt2 != null)
                {
                    stmt2.close();
                    stmt2 = null;
                }
            }
            catch (Exception e)
            {
                ErrorLogger.getError(e);
                dbMainCode = -1000;
                dbMsgBuff = e.toString();
            }
            if (dbMainCode != 0)
            {
                try
                {
                    // Rollback is attempted only while auto-commit is off; its own failure is
                    // logged and does not replace the code being thrown.
                    if (!con.getAutoCommit())
                        con.rollback();
                }
                catch (Exception e)
                {
                    ErrorLogger.getError(e);
                }
                throw new JTSException(dbMainCode, dbMsgBuff);
            }
        }

        return outputBuf.toString();
    }
}
