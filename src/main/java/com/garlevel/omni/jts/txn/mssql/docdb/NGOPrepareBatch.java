/*
 * Runs a batch-preparation stored procedure over a list of folders and returns its output as an
 * XML response. execute collects folder identifiers, each followed by a Char255 separator, into
 * buffers of at most 52500 characters, and calls executeProcedure whenever the next folder would
 * not fit and once more for the last buffer. executeProcedure splits each buffer across up to 15
 * string parameters and appends the procedure's result sets to the shared output buffer. The
 * firstCall field, reset by each execute, ensures data definitions and sites are written only for
 * the first call. Auto-commit is switched off so every batch call is committed or rolled back
 * together.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Keeps maxInputLen, maxInputVars and firstCall in fields because execute sets them and
 * executeProcedure reads them.
 */
public class NGOPrepareBatch extends NGOServerInterface
{
    /**
     * Number of characters bound to each chunk parameter of the procedure; maxInputVars is the
     * number of chunk parameters.
     */
    int maxInputLen;
    int maxInputVars;
    /**
     * True until the first executeProcedure call of the current request ends, whether that call
     * succeeds or fails.
     */
    boolean firstCall;

    public String execute(Connection con, XMLParser parser, XMLGenerator gen) throws JTSException
    {
        // Reset on every execute, so a reused instance starts each request with the first-call
        // output enabled.
        maxInputLen = 3500;
        maxInputVars = 15;
        firstCall = true;
        StringBuffer sb = null;
        int errorCode = 0;
        String errorMsg = null;
        int result = 0;
        ResultSet rs = null;
        boolean autoCommitFlag = false;

        try
        {
            // The original auto-commit setting is saved so the finally block can restore it after
            // the commit or rollback.
            autoCommitFlag = con.getAutoCommit();
            if(autoCommitFlag)
                con.setAutoCommit(false);
            // 3500 * 15 = 52500 characters can be passed in one procedure call, separators
            // included.
            int maxStrLen = maxInputLen * maxInputVars;
            int currentLen = maxStrLen;
            StringBuffer folderCabNoList = new StringBuffer(5000);

            int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));

            sb = new StringBuffer(5000);
            sb.append(gen.createOutputFile("NGOPrepareBatch"));

            String dataDefIndices = parser.getFirstValueOf("DataDefIdList");
            String dataDefinitions = parser.getFirstValueOf("DataDefNameList");
            // Blank lists are replaced by placeholder values before the first call; later batch
            // calls always get these placeholders.
            if(dataDefIndices.trim().equals(""))
                dataDefIndices = "-1";
            if(dataDefinitions.trim().equals(""))
                dataDefinitions = "' '";

            XMLParser folderParser = new XMLParser(parser.getFirstValueOf("Folders"));
            int noOfFolders = folderParser.getNoOfFields("Folder");
            if(noOfFolders > 0)
            {
                String folderIndex = folderParser.getFirstValueOf("Folder");
                // A single folder identifier that cannot fit in one call fails the whole request
                // with -50074, and no procedure call is made.
                if(folderIndex.length() >= maxStrLen)
                    result = -50074;
                else
                {
                    // Each entry takes its length plus one for the separator, so a folder "123"
                    // leaves 52500 - 3 - 1 = 52496 characters.
                    folderCabNoList.append(folderIndex + JTSConstant.Char255);
                    currentLen = maxStrLen - folderIndex.length() - 1;
                }
                if(result != -50074)
                    for(int i = 1; i < noOfFolders; i++)
                    {
                        folderIndex = folderParser.getNextValueOf("Folder");
                        if(folderIndex.length() >= maxStrLen)
                        {
                            result = -50074;
                            break;
                        }
                        // When the next folder does not fit in the remaining space, the filled
                        // buffer is sent first and this folder starts a new buffer; a non-zero
                        // status stops the loop.
                        if(folderIndex.length() >= currentLen)
                        {
                            result = executeProcedure(con, userDBId, dataDefIndices, dataDefinitions, folderCabNoList, sb);
                            if(result != 0)
                                break;
                            // Later batches are sent with the placeholder data-definition values,
                            // matching the data definitions that executeProcedure writes only on
                            // its first call.
                            folderCabNoList = new StringBuffer(5000);
                            dataDefIndices = "-1";
                            dataDefinitions = "' '";
                            folderCabNoList.append(folderIndex + JTSConstant.Char255);
                            currentLen = maxStrLen - folderIndex.length() - 1;
                            continue;
                        }
                        folderCabNoList.append(folderIndex + JTSConstant.Char255);
                        currentLen = (currentLen - folderIndex.length()) - 1;
                    }
                // currentLen drops below maxStrLen as soon as any folder is added, so this sends
                // the last buffer only when it holds entries. With no folders, no procedure is
                // called and Status is 0.
                if(result == 0 && currentLen != maxStrLen)
                    result = executeProcedure(con, userDBId, dataDefIndices, dataDefinitions, folderCabNoList, sb);
            }
            // A non-zero result also makes the finally block roll back; only negative values add
            // an Error message.
            sb.append(gen.writeValueOf("Status", String.valueOf(result)));
            if(result < 0)
                sb.append(gen.writeValueOf("Error", JTSDBError.getMessage(result, con, userDBId)));

            sb.append(gen.closeOutputFile("NGOPrepareBatch"));
        }
        catch(SQLException e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            errorCode = -1003;
            if(e.getErrorCode() == 0)
                errorMsg = (new JTSSQLError(e.getSQLState())).getMessage() + "(SQL State : " + e.getSQLState() + ")";
            else
                errorMsg = e.getMessage();
        }
        catch(NumberFormatException nfe)
        {
            DatabaseTransactionServer.errorlog.debug("", nfe);
            errorCode = -1012;
        }
        catch(NullPointerException npe)
        {
            DatabaseTransactionServer.errorlog.debug("", npe);
            errorCode = -1001;
        }
        catch(Exception e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            errorCode = -1000;
            errorMsg = e.toString();
        }
        catch(Error er)
        {
            DatabaseTransactionServer.errorlog.debug("", er);
            errorCode = -1000;
            errorMsg = er.toString();
        }
        finally
        {
            try
            {
                // The work is committed only when the procedure status and the exception path are
                // both clean; otherwise it is rolled back. Auto-commit is restored after the commit
                // or rollback. A failed commit is reported as -1003; errors from rollback are ignored.
                if(result == 0 && errorCode == 0)
                {
                    con.commit();
                }
                else
                    con.rollback();
                if(autoCommitFlag)
                    con.setAutoCommit(true);
            }
            catch(SQLException se)
            {
                if(result == 0 && errorCode == 0)
                {
                    errorCode = -1003;
                    errorMsg = se.getMessage();
                }
            }

            if(errorCode != 0)
                throw new JTSException(errorCode, errorMsg);
        }
        return sb.toString();
    }

    /**
     * Sends one buffer of folders to the procedure and returns the status from its first result
     * set; it returns 0 without reading the result set when none is returned.
     */
    private int executeProcedure(Connection con, int userDBId, String dataDefIndices, String dataDefinitions, StringBuffer folderCabNoList, StringBuffer sb) throws Exception
    {
        CallableStatement cstmt = null;
        ResultSet resultSet = null;
        int result = 0;
        // The 19 parameters are the user database id, host name, data-definition ids,
        // data-definition names and 15 chunks of the folder list.
        String statement = "exec PRTPrepareBatch ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";
        try
        {
            cstmt = con.prepareCall(statement);
            cstmt.setInt(1, userDBId);
            cstmt.setString(2, DatabaseTransactionServer.hostName);
            cstmt.setString(3, dataDefIndices);
            cstmt.setString(4, dataDefinitions);
            String folderCabNo = folderCabNoList.toString();
            int folderCabNoLen = folderCabNo.length();
            // Chunk count is the length divided by 3500, rounded up: 8000 characters give 3
            // chunks, so the loop binds characters 0 to 3500 and 3500 to 7000 to parameters 5 and
            // 6.
            int division = (int)Math.ceil((double)folderCabNoLen / (double)maxInputLen);
            String folderCabNoSubstr = null;
            int index = 0;
            for(index = 1; index < division; index++)
            {
                folderCabNoSubstr = folderCabNo.substring((index - 1) * maxInputLen, index * maxInputLen);
                cstmt.setString(4 + index, folderCabNoSubstr);
            }

            // The loop leaves index at the last chunk number, so the rest of the string goes
            // there: characters 7000 to 8000 go to parameter 7 in the example. Because execute
            // keeps each buffer at or below 52500 characters, index never exceeds 15.
            folderCabNoSubstr = folderCabNo.substring((index - 1) * maxInputLen);
            cstmt.setString(4 + index, folderCabNoSubstr);
            // Unused chunk slots are bound as SQL NULL.
            for(int i = index + 1; i <= maxInputVars; i++)
                cstmt.setNull(4 + i, Types.VARCHAR);

            int linkDocPageCursor = 4 + maxInputVars + 1;
            int docConfCursor = 4 + maxInputVars + 2;
            int tiledViewRSIndex = 4 + maxInputVars + 3;
            int optionRSIndex = 4 + maxInputVars + 4;
            cstmt.execute();
            // Column 1 of the first row of the first result set is the status; the remaining sets
            // are read only when it is 0.
            resultSet = cstmt.getResultSet();
            if(resultSet != null)
            {
                if(resultSet.next())
                    result = resultSet.getInt(1);
            }
            if(resultSet != null)
                resultSet.close();

            if(result == 0)
            {

                // The second result set holds data-definition rows, written as DataDefinition
                // elements.
                if(cstmt.getMoreResults())
                {

                    resultSet = cstmt.getResultSet();
                    // On later calls this set is still fetched and closed without output, so that
                    // getMoreResults reaches the sites and folder sets in order.
                    if(firstCall)
                    {
                        int dataDef = -1;
                        int pageIndex = 0;
                        boolean toBeAppended = false;
                        sb.append("<DataDefinitions>");
                        while(resultSet.next())
                        {
                            int currentDataDef = resultSet.getInt(1);
                            // Rows are grouped by the id in column 1; a new element starts
                            // whenever the id changes, so rows of one id must arrive together or
                            // they are split into several elements.
                            if(dataDef != currentDataDef && dataDef > 0)
                            {
                                sb.append("</DataDefinition>");
                                toBeAppended = false;
                            }
                            if(!toBeAppended)
                            {
                                // The id and the column 2 value are written once at the start of
                                // each group, each followed by a Char255 separator.
                                sb.append("\n<DataDefinition>");
                                toBeAppended = true;
                                sb.append(currentDataDef);
                                sb.append(JTSConstant.Char255);
                                sb.append(resultSet.getString(2));
                                sb.append(JTSConstant.Char255);
                                dataDef = currentDataDef;
                            }
                            // Columns 3, 4 and 5 of every row are appended to the current group,
                            // each followed by a Char255 separator.
                            pageIndex = resultSet.getInt(3);
                            sb.append(pageIndex);
                            sb.append(JTSConstant.Char255);
                            sb.append(resultSet.getString(4));
                            sb.append(JTSConstant.Char255);
                            sb.append(resultSet.getString(5));
                            sb.append(JTSConstant.Char255);
                        }
                        if(dataDef > 0)
                            sb.append("</DataDefinition>");
                        sb.append("\n</DataDefinitions>");
                    }
                    if(resultSet != null)
                    {
                        resultSet.close();
                        resultSet = null;
                    }
                }

                // The third result set lists sites, one Site element per row holding columns 1 to
                // 4.
                if(cstmt.getMoreResults())
                {

                    resultSet = cstmt.getResultSet();
                    if(firstCall)
                    {
                        sb.append("\n<Sites>");
                        while(resultSet.next())
                        {
                            sb.append("\n<Site>");
                            sb.append(resultSet.getInt(1));
                            sb.append(JTSConstant.Char255);
                            sb.append(resultSet.getString(2));
                            sb.append(JTSConstant.Char255);
                            sb.append(resultSet.getInt(3));
                            sb.append(JTSConstant.Char255);
                            sb.append(resultSet.getString(4));
                            sb.append(JTSConstant.Char255);
                            sb.append("</Site>");
                        }
                        sb.append("\n</Sites>");
                    }
                    if(resultSet != null)
                    {
                        resultSet.close();
                        resultSet = null;
                    }
                }

                // The fourth result set is written on every call, so folder output from all
                // batches accumulates in the same buffer.
                if(cstmt.getMoreResults())
                {

                    resultSet = cstmt.getResultSet();

                    int folder = -1;
                    int objectId = 0;
                    boolean toBeAppended = false;
                    while(resultSet.next())
                    {
                        int currentFolder = resultSet.getInt(1);
                        // Folder rows are grouped by column 1 in the same way as data definitions;
                        // the folder id only controls grouping and is not written.
                        if(folder != currentFolder && folder > 0)
                        {
                            sb.append("</Folder>");
                            toBeAppended = false;
                        }
                        if(!toBeAppended)
                        {
                            sb.append("\n<Folder>");
                            toBeAppended = true;
                            folder = currentFolder;
                        }
                        // Columns 2 to 10 of each row are appended, each followed by a Char255
                        // separator.
                        objectId = resultSet.getInt(2);
                        sb.append(objectId);
                        sb.append(JTSConstant.Char255);
                        sb.append(resultSet.getInt(3));
                        sb.append(JTSConstant.Char255);
                        sb.append(resultSet.getString(4));
                        sb.append(JTSConstant.Char255);
                        sb.append(resultSet.getString(5));
                        sb.append(JTSConstant.Char255);
                        sb.append(resultSet.getInt(6));
                        sb.append(JTSConstant.Char255);
                        sb.append(resultSet.getInt(7));
                        sb.append(JTSConstant.Char255);
                        sb.append(resultSet.getString(8));
                        sb.append(JTSConstant.Char255);
                        sb.append(resultSet.getInt(9));
                        sb.append(JTSConstant.Char255);
                        sb.append(resultSet.getInt(10));
                        sb.append(JTSConstant.Char255);
                    }
                    if(folder > 0)
                        sb.append("</Folder>");
                    if(resultSet != null)
                    {
                        resultSet.close();
                        resultSet = null;
                    }
                }
            }
        }
        finally
        {
            if(resultSet != null)
            {
                resultSet.close();
                resultSet = null;
            }
            if(cstmt != null)
            {
                cstmt.close();
                cstmt = null;
            }
            // Cleared in finally so that any later call, even after an error, skips the data
            // definitions and sites.
            firstCall = false;
        }
        return result;
    }
}
