/*
 * Looks up one volume block through the DBGetVolBlockInfo database function and returns its
 * details as an XML reply. The single execute method reads VolumeIndex, ClientSite and VolBlockId
 * from the request parser and binds them to the call. It then splits the one string the function
 * returns on the JTSConstant.Char255 separator. The first token is a status; when it is zero the
 * next four tokens become Version, VolBlockHeader, DiskId and OldVolumeId. Any caught failure is
 * logged, mapped to a numeric code and rethrown as JTSException from the finally block, so a
 * caller gets either the full reply or an exception.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class NGOISGetVolBlockInfo extends NGOServerInterface
{
    public String execute(Connection con, XMLParser objParser,
        XMLGenerator xmlGen) throws JTSException
    {

        PreparedStatement stmt = null;
        StringBuffer outputBuf = null;

        int dbMainCode = 0;

        String dbMsgBuff = null;

        try
        {

            short volumeIndex;
            short clientSite;
            int volBlockId;

            //	Strings for storing the database information
            String glVersionNo		= null;
            String glVolBlockHeader	= null;
            String glDiskId			= null;
            String glOldVolumeId	= null;

            objParser.getValueOf("CabinetName");

            // Short.parseShort and Integer.parseInt throw NumberFormatException on empty or
            // out-of-range text, for example a VolumeIndex of 40000, and the catch below turns
            // that into code -1012.
            volumeIndex	= Short.parseShort(objParser.getValueOf("VolumeIndex"));
            clientSite		= Short.parseShort(objParser.getValueOf("ClientSite"));
            volBlockId		= Integer.parseInt(objParser.getValueOf("VolBlockId"));

            dbMainCode = 0;
            dbMsgBuff = null;

            // Auto-commit is switched off so the call runs in an explicit transaction, committed
            // right after the result is read or rolled back on a SQLException.
            con.setAutoCommit(false);

            stmt = con.prepareStatement(
                "Select DBGetVolBlockInfo(?,?,?)");

            stmt.setShort(1, volumeIndex);
            stmt.setShort(2, clientSite);
            stmt.setInt(3, volBlockId);

            stmt.execute();

            String strOutput = null;
            ResultSet rs = stmt.getResultSet();

            // The function yields one row with one string column; with no row strOutput stays
            // null, and the equals check below then raises NullPointerException, reported as code
            // -1001.
            if(rs != null && rs.next())
                strOutput = rs.getString(1);
            con.commit();


            outputBuf = new StringBuffer(500);

            outputBuf.append(xmlGen.createOutputFile("NGOISGetVolBlockInfo"));

            StringTokenizer stk = null;

            // An empty result string produces a reply holding only the envelope, with no Status
            // element.
            if (!strOutput.equals(""))
            {
                stk = new StringTokenizer(strOutput, JTSConstant.Char255);
                if (stk.hasMoreTokens())
                {
                    // Example: a first token of " 0 " trims to status 0 and the detail fields
                    // follow; a nonzero status such as -50 writes Status and the JTSDBError text
                    // for that code and nothing else.
                    int statusCode = Integer.parseInt(stk.nextToken().trim());
                    outputBuf.append(xmlGen.writeValueOf("Status", String
                        .valueOf(statusCode)));

                    if (statusCode != 0)
                        outputBuf.append(xmlGen.writeValueOf("Error", JTSDBError
                            .getMessage(statusCode)));
                    else if (stk.hasMoreTokens())
                    {
                        // Four more tokens are taken without checks; if fewer remain, nextToken
                        // throws NoSuchElementException, which reaches the generic catch as code
                        // -1000.
                        glVersionNo = stk.nextToken();
                        glVolBlockHeader = stk.nextToken().trim();
                        glDiskId = stk.nextToken().trim();
                        glOldVolumeId = stk.nextToken().trim();

                        outputBuf.append(xmlGen.writeValueOf("Version",
                            glVersionNo == null ? "" : glVersionNo.trim()));
                        outputBuf.append(xmlGen.writeValueOf("VolBlockHeader",
                            glVolBlockHeader == null ?
                            "" : glVolBlockHeader.trim()));
                        outputBuf.append(xmlGen.writeValueOf("DiskId", glDiskId));
                        outputBuf.append(xmlGen.writeValueOf("OldVolumeId", glOldVolumeId));
                    }

                }
            }

            outputBuf.append(xmlGen.closeOutputFile("NGOISGetVolBlockInfo"));
        }
        catch (SQLException e)
        {
            ErrorLogger.getError(e);
            // Code -1003 marks a database error and carries the driver message; if the rollback
            // itself fails, the code becomes -1000.
            dbMainCode = -1003;
            dbMsgBuff = e.getMessage();
            try
            {
                con.rollback();
            }
            catch (Exception ex)
            {
                ErrorLogger.getError(ex);
                dbMainCode = -1000;
                dbMsgBuff = e.toString();
            }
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
            // The statement is closed on every path, and close errors are ignored so they do not
            // replace the code set above.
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
            // Throwing inside finally reports every caught failure; outputBuf is returned only
            // while dbMainCode is still 0.
            if (dbMainCode != 0)
            {
                throw new JTSException(dbMainCode, dbMsgBuff);
            }
        }

        return outputBuf.toString();
    }

}
